/*
 * Holds two colour and two depth textures of one size behind one framebuffer that gets addDepth.
 * Drawing between enable and disable goes to the back pair, while bind and bindDepth expose the
 * front pair for reading. swap exchanges front and back and reattaches the new back pair, so a
 * pass can read the last result while writing the next.
 */
package org.fb.shadertoy4android;

import android.opengl.GLES30;

public class DoubleBuffer extends FBTexture {
    private FBObject quadObj;
    private FBFrameBuffer fb;
    private Texture frontColorTex =null;
    private Texture frontDepthTex=null;
    private Texture backColorTex=null;
    private Texture backDepthTex =null;

    public DoubleBuffer(int width, int height) {
        fb=new FBFrameBuffer(width, height);
        fb.addDepth();
        frontColorTex =new Texture(width,height);
        backColorTex=new Texture(width,height);
        frontDepthTex =new Texture(width,height);
        backDepthTex=new Texture(width, height);
        createQuad();
    }

    void createQuad() {
        FBObject o = new FBObject();
        o.glBegin(GLES30.GL_TRIANGLE_STRIP);
        o.glTexCoord2f(0,0); o.glVertex3f(-1, -1, 0.001f);
        o.glTexCoord2f(1,0); o.glVertex3f(1, -1, 0.001f);
        o.glTexCoord2f(0,1); o.glVertex3f(-1, 1, 0.001f);
        o.glTexCoord2f(1,1); o.glVertex3f(1, 1, 0.001f);
        o.glEnd();
        o.compileElemArrays();
        quadObj=o;
    }

    @Override
    public void render() {
        // Depth testing is switched off for the quad and switched back on afterwards, whatever its
        // earlier state was.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        quadObj.render();
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
    }

    @Override
    public void update() {

    }

    public void swap() {
        Texture tmp;
        tmp= backColorTex;
        backColorTex=frontColorTex;
        frontColorTex=tmp;
        // The new back colour texture is attached at once, so drawing after a swap never
        // overwrites the front texture being read.
        fb.setColorTex(backColorTex);
        if(backDepthTex!=null) {
            tmp=backDepthTex;
            backDepthTex=frontDepthTex;
            frontDepthTex=tmp;
            // The back depth texture is attached through setColorTex at index 1.
            fb.setColorTex(backDepthTex, 1);
        }
    }

    @Override
    void bind() {
        frontColorTex.bind();
    }

    @Override
    void bind(int channel) {
        frontColorTex.bind(channel);
    }

    void bindDepth() {
        frontDepthTex.bind();
    }

    void bindDepth(int channel) {
        frontDepthTex.bind(channel);
    }

    /**
     * Each enable reattaches the current back textures before drawing begins.
     */
    public void enable() {
        fb.enable();
        fb.setColorTex(backColorTex);
        if(backDepthTex!=null)
            fb.setColorTex(backDepthTex, 1);
    }

    public void disable() {
        fb.disable();
    }

    public Texture getBackColorTex() {
        return backColorTex;
    }

    public Texture getFrontColorTex() {
        return frontColorTex;
    }

    public Texture getBackDepthTex() {
        return backDepthTex;
    }

    public Texture getFrontDepthTex() {
        return frontDepthTex;
    }
}
