/*
 * Connects `GLSurfaceView` callbacks to an `FBMain` tree. The first surface change creates the
 * main object with a "game" child and a "view0` view, and later changes resize it and replace
 * "view0". Each frame calls update and then render, and key and touch events go to the main object
 * or its "game" child. A GL version of 2 replaces the GL10 object with null, which selects the
 * GLES30 path throughout `FBMain`.
 */
package org.fb.shadertoy4android;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FBRenderer implements GLSurfaceView.Renderer {
	
	private int glVersion = 1;

	private volatile FBMain main=null; // set on the GL thread, read on the UI thread too
	private Context context;

	public FBRenderer(Context context) {
		this.context = context;
	}
	
	/**
	 * Must be called before the surface is first changed, because `FBMain` keeps the `gl` value it
	 * was created with.
	 */
	void setGLVersion(int i) {
		glVersion = i;
	}
	
	public void myRelease() {
		if (main!=null)
			main.releaseRec();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Only logs; all setup waits for `onSurfaceChanged`, which has the size.
		if (glVersion==2) {gl = null;}
		if (gl==null) {
			FBLog.e("onSurfaceCreated","no GL10 present at surface creation - switching to GL20");
		} else {
			FBLog.e("onSurfaceCreated","GL10 != null");
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (glVersion==2) {gl = null;}
		if (gl==null) {
			FBLog.e("onSurfaceChanged","no GL10 present at surface creation - switching to GL20");
		} else {
			FBLog.e("onSurfaceChanged","GL10 != null");
		}

		FBUtils.checkGlError("onSurfaceChanged 1");

		// Used only in the touch log lines.
		xres 	= width;
		yres 	= height;

		if (gl != null) {
			gl.glViewport(0, 0, width, height);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		} else {
			GLES30.glViewport(0, 0, width, height);
		}

		FBUtils.checkGlError("onSurfaceChanged 2");

		// For 1920x1080 this is about 1.333, giving frustum bounds of ±0.0227 horizontally and
		// ±0.0128 vertically, a ratio of 1.778 that matches the screen, with near 0.070 and far
		// 10.
		float sqratio = (float) Math.sqrt((float)width/height);

		if (main == null) {
			
			FBLog.i("onSurfaceChanged","creating main");
			main = new FBMain(width,height,context,gl);
			// "game" is added before the view, so the "camera" lookup below runs over a tree that
			// already contains it.
			main.addChild("game",new FBGame());
			main.addChild("view0",new FBView(	-0.017f*sqratio,0.017f*sqratio,
					-0.017f/sqratio,0.017f/sqratio,
					0.070f,10f,
					width,height,0,0,
					main.getObjByName("camera")));
			FBUtils.checkGlError("onSurfaceChanged 3");

		} else  {

			FBLog.i("onSurfaceChanged","reconfiguring main");
			main.setSize(width,height);
			// The view is replaced under the same name so its frustum and viewport follow the new
			// size; `main` keeps the `gl` from creation.
			main.removeChild("view0");
			main.addChild("view0",new FBView(	-0.017f*sqratio,0.017f*sqratio,
					-0.017f/sqratio,0.017f/sqratio,
					0.070f,10f,
					width,height,0,0,
					main.getObjByName("camera")));
			FBUtils.checkGlError("onSurfaceChanged 4");

		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		FBUtils.checkGlError("begin onDrawFrame");

		// Frames drawn before the first surface change render nothing.
		if (main != null) {
			main.update();
			main.render();
		}
		FBUtils.checkGlError("end onDrawFrame");

	}

	// ------------------------------------------------------------------
	// KeyPressed Events
	// ------------------------------------------------------------------

	public boolean keyPress(int kc) {
		// Keys before the first onSurfaceChanged, which creates main, are dropped.
		if (main!=null)
			main.setKeyPress(kc,true);
		return false;
	}
	/**
	 * Always returns false, as `keyPress` does.
	 */
	public boolean keyRelease(int kc) {
		if (main!=null)
			main.setKeyPress(kc,false);
		return false;
	}

	// ------------------------------------------------------------------
	// MouseEvent Events
	// ------------------------------------------------------------------

	private float xres;
	private float yres;

	public void click(float x,float y) {
		if (main!=null) {
			// Touches go only to the object named "game" and are dropped if it cannot be found.
			FBObject game = main.getObjByName("game");
			FBLog.e("click","xy="+x+","+y+"  res="+xres+","+yres);
			if (game!=null) { game.click(x,y); }
		}
	}

	public void press(float x,float y) {
		if (main!=null) {
			FBObject game = main.getObjByName("game");
			FBLog.e("press","xy="+x+","+y+"  res="+xres+","+yres);
			if (game!=null) { game.press(x,y); }
		}
	}

	public void release(float x,float y) {
		if (main!=null) {
			FBObject game = main.getObjByName("game");
			FBLog.e("release","xy="+x+","+y+"  res="+xres+","+yres);
			if (game!=null) { game.release(x,y); }
		}
	}


}
