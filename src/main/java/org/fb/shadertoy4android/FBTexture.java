package org.fb.shadertoy4android;

import android.graphics.Bitmap;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture wrapper (OpenGL + OpenGL ES) 
 */
public class FBTexture extends FBObject {
	/**
	 * The Texture is held as passed, not copied. The FBTexture(Texture) constructor and getTex()
	 * share it with callers, and release() acts on that shared object.
	 */
	private Texture tex;
	private FBObject quadObj = null;

	public FBTexture() {
		tex = new Texture(1, 1); // init to 1x1 texture
	}

	public FBTexture(int res) {
		tex = new Texture(res);
	}
	public FBTexture(String filename) {
		tex = new Texture(filename);
	}
	public FBTexture(String fname0, String fname1, String fname2, String fname3, 
			String fname4, String fname5) {
		tex = new Texture(fname0, fname1, fname2, fname3, fname4, fname5);
	}

	public FBTexture(InputStream is) {
		tex = new Texture(is);
	}
	public FBTexture(Bitmap bmp) {
		tex = new Texture(bmp);
	}

	/**
	 * Texture of the given size and color
	 * @param width
	 * @param height
	 * @param r
	 * @param g
	 * @param b
	 */
	public FBTexture(int width, int height, float r, float g, float b) {
		tex = new Texture(width, height, r, g, b);
	}
	
	/**
	 * Texture of the given size.
	 */
	public FBTexture(int width, int height) {
		tex = new Texture(width, height);
	}

	public FBTexture(Texture tex) {
		this.tex = tex;
	}

	public void release() {
		tex.release();
	}

	/**
	 * Binding first makes super.render() draw with this texture.
	 */
	public void render() {
		bind();
		super.render();
	}

	/**
	 * binds the texture for OpenGL ES platforms
	 */
	void bind() {
		
		tex.bind();
	}
	
	void bind(int channel) {
		tex.bind(channel);
	}
	
	public void drawQuad() {
		// The quad is built on the first draw and reused after that.
		if (quadObj == null) {
			createQuadObj();
		}
		bind();
		quadObj.draw();
	}
	private void createQuadObj() {
		FBObject o = new FBObject();
		// In strip order the points are bottom-left, bottom-right, top-left, top-right. This gives
		// two triangles covering clip space -1..1, with texcoord (0,0) at the bottom-left.
		o.glBegin(GL10.GL_TRIANGLE_STRIP);
		o.glTexCoord2f(0.0f, 0.0f);
		o.glVertex3f(-1, -1, 0.001f);
		o.glTexCoord2f(1.0f, 0.0f);
		o.glVertex3f(1, -1, 0.001f);
		o.glTexCoord2f(0.0f, 1.0f);
		o.glVertex3f(-1, 1, 0.001f);
		o.glTexCoord2f(1.0f, 1.0f);
		o.glVertex3f(1, 1, 0.001f);
		o.glEnd();
		o.compileElemArrays();
		quadObj = o;
	}

	/*
	 * returns the texID for OpenGL specific access
	 */
	public int getID() {
		return tex.getID();
	}
	/*
	 * returns the tex for OpenGL ES specific access
	 */
	public Texture getTex() {
		return tex;
	}
	
	/*
	 * returns the width of the wrapped texture
	 */
	public int getWidth() {
		return tex.getWidth();
	}

	public int getHeight() {
		return tex.getHeight();
	}

	public void setSize(int w, int h) {
		tex.setSize(w,h);
	}
}
