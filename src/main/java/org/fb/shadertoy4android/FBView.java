/*
 * Holds a viewing frustum, a viewport rectangle and an optional viewer object, and turns them into
 * GL state each frame. Every apply method takes the GLES30 path when getMain().gl is null and the
 * GL10 fixed-function path otherwise. Projection and view matrices are always passed to FBMain
 * through setProjection, setWorldView and setModelView as well, so shader code can read them
 * whichever path is active.
 */
package org.fb.shadertoy4android;

import android.opengl.GLES30;
import android.opengl.Matrix;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * 3D view on screen, defined by viewing frustum and view port. 
 * Also manages matrices and lighting. 
 */
public class FBView extends FBObject {
	Random rand = null;
	private int width, height;
	private int xoffs, yoffs;
	private float left, right, bottom, top, near, far;
	/**
	 * The viewer's full transform places the camera in the world; applyWorldView inverts it to get
	 * the view matrix.
	 */
	private FBObject viewer; // objects treated as view matrice holders
	
	public FBView(float left, float right, float bottom, float top, float near,
			float far, int width, int height, int x, int y, FBObject viewer) {
		this.width = width;
		this.height = height;
		this.xoffs = x;
		this.yoffs = y;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.near = near;
		this.far = far;
		this.viewer = viewer;
		rand = new Random();
	}
	
	public void update() {
		// nothing
	}
	public void render() {
	}
	public void applyViewport() {
		// The viewport rectangle starts at (xoffs, yoffs) in window pixels and is width by height
		// in size.
		GL10 gl = getMain().gl;
		if (gl == null)
			GLES30.glViewport(xoffs, yoffs, width, height);
		else
			gl.glViewport(xoffs, yoffs, width, height);
	}
	public void applyFrustum() {
		float xr = (right-left)*(rand.nextFloat()-0.5f) / width;
		float yr = (top-bottom)*(rand.nextFloat()-0.5f) / height;
		xr = yr = 0;
		GL10 gl = getMain().gl;
		float [] m = new float[16];
		// Matrix.frustumM builds the column-major projection that is always stored in FBMain. The
		// GL10 branch also loads the same frustum into the fixed-function projection stack and
		// then switches back to model view.
		Matrix.frustumM(m, 0, left+xr, right+xr, bottom+yr, top+yr, near, far);
		getMain().setProjection(m);
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glFrustumf(left, right, bottom, top, near, far);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
	
	public void applyWorldView() {
		GL10 gl = getMain().gl;
		float[] m = new float[16];
		float[] mi = new float[16];
		if (viewer != null)
			viewer.getFullTransform(m);
		else {
			// With no viewer, m becomes identity (ones at indices 0, 5, 10 and 15), so the camera
			// sits at the origin.
			for (int i=0; i<16; i++)
				m[i] = (float) ((i%5)==0 ? 1 : 0); 
		}
		// The inverse of the camera transform maps world coordinates into eye space. It is stored
		// as both the world view and the starting model view.
		Matrix.invertM(mi, 0, m, 0);
		getMain().setWorldView(mi);
		getMain().setModelView(mi);
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW); // switch to model view
			gl.glLoadMatrixf(mi, 0);
		}
	}
	
	public void applyPreFrame() {
		GL10 gl = getMain().gl;
		// On the GLES30 path only the clear and the depth test are set up; lighting exists only on
		// the fixed-function path.
		if (gl == null) {			
			GLES30.glClearColor(0f, 0f, 0f, 1.0f);
			GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
			GLES30.glEnable(GLES30.GL_DEPTH_TEST);
		} else {
			float[] white = {1,1,1,1};
			float[] amb = {0.1f,0.1f,0.1f,1.0f};
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glClearColor(0f, 0f, 0f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_LIGHTING);
			// light 0
			gl.glEnable(GL10.GL_LIGHT0);
			// light 1
			gl.glEnable(GL10.GL_LIGHT1);
			
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, white, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, white, 0);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, amb, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, amb, 0);
			
			// A w of 0 makes both lights directional, shining from just below and just above the z
			// axis.
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[]{0,-1,4,0}, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, new float[]{0,1,4,0}, 0);
		}
	}
	public void applyPostFrame() {
		
	}
	
}
