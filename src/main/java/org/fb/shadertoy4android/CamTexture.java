/*
 * Streams a device camera's preview into this object's own texture. The preview fills an external
 * OES texture through a SurfaceTexture, and each render copies it with a shader, via a quad, into
 * a framebuffer whose colour target is getTex(). initCam opens the camera named by camID, picks a
 * preview size and starts the preview; setID reopens it when the id changes, and release takes it
 * all down. The GL calls need a current GL context on the calling thread.
 */
package org.fb.shadertoy4android;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

class CamTexture extends FBTexture {
    private int camW,camH;
    /**
     * Texture target a SurfaceTexture writes into; GLES30 has no name for it, so the value is
     * declared here.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private int camTex;
    private Camera cam;
    private SurfaceTexture surface;
    private FBShader oesShader=null;
    private FBFrameBuffer fb=null;
    private FBObject screenQuad=null;
    private int frameCount=0;
    public boolean frameAvailable;
    private float rotation, camRotation;
    private float camFacing;
    private int camID=1;
    /**
     * Flip flags for x and y, both 0 at start, registered as the "flipXY" parameter and sent to
     * the shader on each render.
     */
    private float[] m_flipXY=new float[2];

    CamTexture() {
        super(640,480);
        initCam();

        frameAvailable=false;
        m_flipXY[0]=0; m_flipXY[1]=0;
        addParameter("flipXY", 2, m_flipXY);
    }

    public void setID(int _id) {
        // The camera is reopened only when the id actually changes.
        if(camID!=_id) {
            camID=_id;
            initCam();
        }
    }

    @Override
    public void release() {
        FBLog.i("CamTexure.release","releasing....");
        frameAvailable=false;
        // Preview and callbacks are stopped before the SurfaceTexture and GL texture are freed.
        // cam and surface are then nulled, and render skips updateTexImage while surface is null.
        cam.stopPreview();
        surface.setOnFrameAvailableListener(null);
        cam.setPreviewCallback(null);
        surface.release();
        int[] a2={camTex};
	    GLES30.glDeleteTextures(1,a2,0);
        cam.release();
        cam=null;
        surface=null;

    }

    void logContentView(View v, String s) {
        Log.e("test", s+v.getClass().getName());
        if(v instanceof ViewGroup) {
            ViewGroup vg=(ViewGroup)v;
            for(int i=0; i<vg.getChildCount(); i++) {
                View v2=vg.getChildAt(i);
                logContentView(v2, s+" ");
            }
        }
    }

    /**
     * Depth-first search that logs each visited view and returns the first one whose class name
     * contains name, or null if none does.
     */
    View getContentView(View v, String s, String name) {
        Log.e("test", s+v.getClass().getName());
        if(v.getClass().getName().contains(name))
            return v;

        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v2 = vg.getChildAt(i);
                v2 = getContentView(v2, s + " ", name);
                if(v2!=null) return v2;
            }
        }
        return null;
    }

    GLSurfaceView getCamSurface() {
        logContentView(((Activity)getMain().context).getWindow().getDecorView(), "");
        // The result is cast to GLSurfaceView and is null when no view's class name contains
        // "ShaderCamView".
        return (GLSurfaceView)getContentView(((Activity)getMain().context).getWindow().getDecorView(), "", "ShaderCamView");
    }

    void initCam() {
        // The external texture is created only while camTex is 0, so a camera switch reuses it; it
        // uses linear min and mag filtering.
        if(camTex==0) {
            int[] a = new int[1];
            GLES30.glGenTextures(1, a, 0);
            camTex = a[0];
            GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, camTex);
            GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        }

        Camera.CameraInfo cinf=new Camera.CameraInfo();
        Camera.getCameraInfo(camID, cinf);
        FBLog.i("","camera rot = "+cinf.orientation);
        camRotation=cinf.orientation;
        // facing is 0 for a front camera and 1 otherwise; render passes it to the shader as
        // "facing".
        if(cinf.facing==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camFacing=0.0f;
        } else camFacing=1.0f;

        // On a switch the old camera and its surface are released before the new id is opened; on
        // the first call cam is null.
        if(cam!=null) {
            cam.stopPreview();
            cam.release();
            surface.release();
        }

        cam = Camera.open(camID);  // 0 = back 1 = front

        List<Camera.Size> sizes=cam.getParameters().getSupportedPreviewSizes();
        FBLog.i("","preview sizes");
        for(int i=0; i<sizes.size(); i++) {
            FBLog.i("","  "+Integer.toString(sizes.get(i).width)+Integer.toString(sizes.get(i).height));
        }

        // smallest preview width of at least 640, else the widest available
        int idx=-1;
        int maxIdx=0;
        for(int i=0; i<sizes.size(); i++) {
            if(sizes.get(i).width>sizes.get(maxIdx).width) maxIdx=i;
            // With widths 320, 800, 1280 and 640, idx ends on 640. With only 320 and 480, nothing
            // qualifies and the 480 entry at maxIdx is used.
            if(sizes.get(i).width>=640 && (idx<0 || sizes.get(i).width<sizes.get(idx).width)) idx=i;
        }
        if(idx<0) idx=maxIdx;

        camW=sizes.get(idx).width;
        camH=sizes.get(idx).height;
        FBLog.i("","  choosing "+Integer.toString(camW)+Integer.toString(camH));
        setSize(camW, camH);

        Camera.Parameters p=cam.getParameters();
        p.setPreviewSize(camW, camH);
        cam.setParameters(p);

        // A new SurfaceTexture is bound to camTex on every open. If setPreviewTexture throws, the
        // failure is only logged and the camera stays open without a preview.
        surface = new SurfaceTexture(camTex);
        FBLog.e("surface:", "" + Integer.toString(getID()));
        try {
            cam.setPreviewTexture(surface);
            cam.startPreview();
        } catch(IOException ioe) {
            FBLog.e("CamTexture", "CAM LAUNCH FAILED");
        }
    }

    private void createQuad(FBObject o) {
        o.glBegin(GLES30.GL_TRIANGLE_STRIP);
        o.glTexCoord2f(0, 0);
        o.glVertex3f(-1, -1, 0.001f);
        o.glTexCoord2f(1, 0);
        o.glVertex3f(1, -1, 0.001f);
        o.glTexCoord2f(0, 1);
        o.glVertex3f(-1, 1, 0.001f);
        o.glTexCoord2f(1, 1);
        o.glVertex3f(1, 1, 0.001f);
        o.glEnd();
        o.compileElemArrays();
    }

    public float getRotation() {
        // The display rotation constant maps to degrees; any value other than 0, 90 or 180 becomes
        // 270.
        int rotation = ((WindowManager) getMain().context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        float r;
        switch (rotation) {
            case Surface.ROTATION_0:
                r = 0.0f;
                FBLog.i("getRotation","portrait");
                break;
            case Surface.ROTATION_90:
                r = 90.0f;
                FBLog.i("getRotation","landscape");
                break;
            case Surface.ROTATION_180:
                r = 180.0f;
                FBLog.i("getRotation","reverse portrait");
                break;
            default:
                r = 270.0f;
                FBLog.i("getRotation","reverse landscape");
                break;
        }
        return r;
    }


    @Override
    public void render() {
        // Output is camH x camW at rotation 0 and 180, and camW x camH at 90 and 270. A 640x480
        // preview gives 480x640 at 0 and 640x480 at 90.
        int w=camH;
        int h=camW;
        rotation=getRotation();
        if(rotation>225) {
            w=camW;
            h=camH;
        } else if(rotation>135) {
            w=camH;
            h=camW;
        } else if(rotation>45) {
            w=camW;
            h=camH;
        }
        if(getWidth()!=w || getHeight()!=h) {
            setSize(w,h);
        }
        if(fb!=null) {
            // A framebuffer of the wrong size is dropped here and rebuilt below at w x h.
            if(fb.getWidth()!=w || fb.getHeight()!=h) {
                fb=null;
            }
        }
        rotation=getRotation();
        FBLog.i("render","rotation = "+rotation);

        // Under this object's lock, updateTexImage latches camera frames into camTex. frameCount
        // counts only renders that found a surface.
        synchronized (this) {
            if (surface != null) {
                surface.updateTexImage();
                surface.updateTexImage();
                surface.updateTexImage();
                surface.updateTexImage();
                surface.updateTexImage();
                surface.updateTexImage();
                frameCount++;
                FBLog.i("CamTexture","frameCount="+Integer.toString(frameCount));
                frameAvailable=false;
            }
        }
        super.render();

        // Shader, framebuffer and quad are created lazily on the first render, so they are built
        // on the rendering thread.
        if(oesShader==null) {
            oesShader=new FBShader("asset:oestex.glsl");
        }
        if(fb==null) {
            fb=new FBFrameBuffer(w, h);
        }
        if(screenQuad==null) {
            screenQuad=new FBObject();
            createQuad(screenQuad);
        }

        fb.enable();
        FBUtils.checkGlError("before setColor");
        // The framebuffer draws into this object's own texture, so the quad draw below writes the
        // camera image into it.
        fb.setColorTex(getTex());
        FBUtils.checkGlError("before bindtexture");
        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, camTex);
        FBUtils.checkGlError("before shaderapply");
        oesShader.apply();
        // Sends display rotation plus 360 minus sensor orientation: display 90 with sensor 270
        // gives 180, and display 0 with sensor 0 gives 360.
        oesShader.setParameter("rotation", rotation+360.0f-camRotation);
        oesShader.setParameter("facing", camFacing);
        oesShader.setParameter("flipXY", m_flipXY[0], m_flipXY[1]);
        FBUtils.checkGlError("before render");
        screenQuad.drawElemArrays();
        FBUtils.checkGlError("before shaderremove");
        oesShader.remove();
        fb.disable();
    }

    @Override
    public boolean click(float x, float y) {
        // Touches are ignored; this always returns false.
        return false;
    }

}
