/*
 * Acts as the root of the scene tree and holds the rendering state the tree shares: model-view,
 * projection and click matrices with their stacks, two shaders, shared textures, a keyboard state
 * buffer and the screen size. When `gl` is null, matrices live in Java arrays and are changed with
 * android.opengl.Matrix, and state calls go through GLES30; otherwise matrix and state calls go to
 * the fixed-function GL10 object. `update` lets the children update and then uploads the keyboard
 * bytes into a 256x3 texture. `render` sets up each `FBView` child's viewport and camera, renders
 * every child, and then runs that view's post-frame step.
 */
package org.fb.shadertoy4android;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class FBMain extends FBObject {
	/**
	 * Overwritten by every constructor call, so `getInstance` returns the most recently built
	 * `FBMain`.
	 */
	private static FBMain _instance = null;
	/**
	 * Created lazily on the first `getRand` or `getRand01` call.
	 */
	private Random mainRand = null;

	/**
	 * All 4x4 matrices are 16-float column-major arrays, as android.opengl.Matrix expects, and
	 * each starts as identity.
	 */
	public float[]	worldViewMatrix 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	public float[]	modelViewMatrix 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	public float[]	projectionMatrix 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	public float[]	clickMatrix 	 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	/**
	 * Scratch copy for `multModelView`, because `Matrix.multiplyMM` must not write into one of its
	 * own inputs.
	 */
	private float[] dummyMatrix 	 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	/**
	 * Scratch copy for `multClickMatrix`, kept apart from `dummyMatrix` so the two products never
	 * share a buffer.
	 */
	private float[] dummyMatrix2 	 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	private float[] unitMatrix			 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	/**
	 * The inverse and transpose arrays are output buffers that the getters overwrite on each call;
	 * callers receive the same array every time.
	 */
	private float[] worldViewMatrixInverse 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	private float[] modelViewMatrixInverse 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	private float[] projectionMatrixInverse  = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	public float[] clickMatrixInverse	 	 = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
	private float[] modelViewMatrixTranspose = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};

	/**
	 * Each stack holds cloned arrays, so changes made after a push do not alter the saved copy;
	 * popping an empty stack throws `EmptyStackException`.
	 */
	private Stack modelViewStack = null;
	private Stack projectionStack = null;
	private Stack clickMatrixStack = null;

	private int 	  width;
	private int 	  height;

	public FBShader replaceShader = null;
	public FBShader colorShader = null;
	public Texture rand64Tex = null;
	public Texture rand256Tex = null;
	public Texture whiteTex = null;
	public Texture screenColorTex = null;
	public Texture screenDepthTex = null;
	public Texture keyboardTex = null;
	/**
	 * 768 bytes in three rows of 256, indexed by key code: row 0 holds the held state, row 1 is
	 * written with the same value, and row 2 flips on every press.
	 */
	private ByteBuffer keyboardBB = null;

	public Context context;
	public GL10 gl;
	private DoubleBuffer doubleBuffer = null;
	private FBFont defaultFont = null;

	public FBMain(int width, int height, Context context, GL10 gl) {
		super();

		this.width = width;
		this.height = height;
		this.context = context;
		this.gl = gl;
		// Set before any shader or texture is created, so `getInstance` already returns this
		// object while they are built.
		_instance = this;

		modelViewStack = new Stack();
		projectionStack = new Stack();
		clickMatrixStack = new Stack();

		// The shaders are built only on the GLES30 path; with a GL10 object both stay null.
		if (gl == null)
			replaceShader = new FBShader(R.raw.replace);
		if (gl == null)
			colorShader = new FBShader(R.raw.color);

		rand64Tex = new Texture(getMain().context.getResources().openRawResource(R.drawable.rand64));
		// The texture is bound first because `glTexParameter` acts on whichever texture is
		// currently bound.
		rand64Tex.bind();
		if (gl == null) {
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT); // GL_REPEAT GL_CLAMP_TO_EDGE
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT); // GL_REPEAT GL_CLAMP_TO_EDGE
		} else {
			gl.glTexParameterx(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT); // GL_REPEAT GL_CLAMP_TO_EDGE
			gl.glTexParameterx(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT); // GL_REPEAT GL_CLAMP_TO_EDGE
		}

		rand256Tex = new Texture(256,256);
		rand256Tex.createRand(256,256);

		whiteTex = new Texture(getMain().context.getResources().openRawResource(R.drawable.white));

		defaultFont = new FBFont();

		// One byte per key for each of the three rows in `keyboardBB`, which `update` uploads each
		// frame.
		keyboardTex = new Texture(256,3, 1);
		keyboardBB = ByteBuffer.allocate(3*256);
	}

	/**
	 * Passes key codes through unchanged, so the Android key code is used directly as the byte
	 * index.
	 */
	private int keyMap(int kc) {
		return kc;
	}

	/**
	 * Codes of 256 or more are ignored, and a negative code makes `put` throw. For example,
	 * pressing key 65 sets bytes 65 and 321 to 0xFF and flips byte 577 from 0 to 0xFF; releasing
	 * it clears bytes 65 and 321 but leaves byte 577 unchanged.
	 */
	public void setKeyPress(int kc,boolean press) {
		kc = keyMap(kc);
		if(kc<256) {
			keyboardBB.put(kc,      press?(byte)0xFF:0);
			keyboardBB.put(kc+256,  press?(byte)0xFF:0);
			if (press)
				keyboardBB.put(kc+512,(byte)~keyboardBB.get(kc+512));
		}
	}
	public boolean getKeyPress(int kc) {
		kc = keyMap(kc);
		// Masking with 0xFF makes the byte unsigned, so only the stored 0xFF (255 > 127) counts as
		// pressed.
		return (kc<256)?((keyboardBB.get(kc) & 0xFF)>127):false;
	}

	/**
	 * Stores the size only; the screen textures are rebuilt at the new size the next time they are
	 * requested.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void update() {
		FBUtils.checkGlError("begin FBMain.update");
		// Let fbObj children update
		super.update();

		// Only absolute `put` calls touch `keyboardBB`, so its position stays 0 and `glTexImage2D`
		// reads all 768 bytes from the start.
		if (keyboardTex!=null) {
			keyboardTex.bind();
			GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_LUMINANCE, 256, 3, 0
					, GLES30.GL_LUMINANCE, GLES30.GL_UNSIGNED_BYTE, keyboardBB);
		}
		FBUtils.checkGlError("end FBMain.update");
	}

	@Override
	public void render() {
		FBUtils.checkGlError("begin FBMain.render");
		// Let fbObj children execute
		int i=0;
		FBObject child;
		// `getChild` returning null ends the loop, so children are expected at consecutive indices
		// from 0.
		while ( (child = getChild(i)) != null) {
			if (child instanceof FBView) {
				FBView view = (FBView)child;

				if (doubleBuffer!=null)
					doubleBuffer.enable();

				view.applyViewport();
				view.applyFrustum();
				view.applyWorldView();
				// The inner loop renders every child, the view itself included, under this view's
				// viewport and matrices.
				view.applyPreFrame();

				int j=0;
				FBObject child2;
				while ( (child2 = getChild(j)) != null) {
					child2.render();
					j++;
				}

				view.applyPostFrame();

				if (doubleBuffer!=null) {
					doubleBuffer.swap();
					doubleBuffer.disable();
				}
			}
			i++;
		}

		if (doubleBuffer!=null) {
			FBLog.e("FBMain","rendering doubleBuffer");

			// Identity matrices draw the double buffer without any camera transform; `popMatrices`
			// restores the saved ones afterwards.
			pushMatricesAndLoadIdentity();

			replaceShader.apply();
			doubleBuffer.bind();
			doubleBuffer.render();
			replaceShader.remove();

			popMatrices();
		}
		FBUtils.checkGlError("end FBMain.render");
	}

	public static FBMain getInstance() {
		return _instance;
	}

	// -------------------------------------------------------------------------------
	//
	//  Matrix-handling system attached to the main object
	//
	// -------------------------------------------------------------------------------

	public void setModelView(float m[]) {
		// Exactly one path runs: the array copy when `gl` is null, the fixed-function load
		// otherwise. `m` needs at least 16 elements.
		if (gl==null)
			System.arraycopy(m,0,modelViewMatrix,0,16);
		if (gl!=null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(m,0);
		}
	}

	public void setWorldView(float m[]) {
		// Unlike the other setters, this copies on both paths, so the world-view inverse is
		// available either way.
		System.arraycopy(m,0,worldViewMatrix,0,16);
	}

	public void setProjection(float m[]) {
		// Has no effect on the GL10 path.
		if (gl==null)
			System.arraycopy(m,0,projectionMatrix,0,16);
	}

	public void multModelView(float m[]) {
		if (gl==null) {
			System.arraycopy(modelViewMatrix,0,dummyMatrix,0,16);
			// Computes old × m, so `m` acts on the vertices before the existing transform does.
			Matrix.multiplyMM(modelViewMatrix,0,dummyMatrix,0,m,0);
		}
		if (gl!=null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glMultMatrixf(m,0);
		}
	}

	public void pushModelView() {
		if (gl==null)
			modelViewStack.push(modelViewMatrix.clone());
		if (gl!=null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
		}
	}

	public void popModelView() {
		if (gl==null)
			System.arraycopy((float[]) modelViewStack.pop(),0,modelViewMatrix,0,16);
		if (gl!=null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
		}
	}


	public void pushProjection() {
		if (gl==null)
			projectionStack.push(projectionMatrix.clone());
		if (gl!=null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			// Switching back to MODELVIEW keeps the later translate and scale calls, which set no
			// mode, acting on the model-view matrix.
			gl.glPushMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}

	public void popProjection() {
		if (gl==null)
			System.arraycopy((float[]) projectionStack.pop(),0,projectionMatrix,0,16);
		if (gl!=null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}

	/**
	 * Saves both matrices and then sets them to identity; pair it with `popMatrices`.
	 */
	public void pushMatricesAndLoadIdentity() {
		pushModelView();
		pushProjection();

		setModelView(unitMatrix);
		setProjection(unitMatrix);
	}

	public void pushMatrices() {
		pushModelView();
		pushProjection();
	}

	public void popMatrices() {
		popModelView();
		popProjection();
	}

	public void translateModelView(float x,float y, float z) {
		if (gl==null)
			Matrix.translateM(modelViewMatrix,0,x,y,z);
		if (gl!=null) {
			// Acts on the current GL10 matrix mode; the push and pop methods leave that mode at
			// MODELVIEW.
			gl.glTranslatef(x,y,z);
		}
	}

	public void scaleModelView(float x,float y, float z) {
		if (gl==null)
			Matrix.scaleM(modelViewMatrix,0,x,y,z);
		if (gl!=null) {
			gl.glScalef(x,y,z);
		}
	}

	// -------------------------------------------------------------------------------
	//
	//  Matrix-handling system for User Input bookkeeping ("Last Click Transformation")
	//
	// -------------------------------------------------------------------------------

	public void setClickMatrix(float[] m) {
		// Like the other click-matrix methods except `setClickMatrixIdentity`, this only changes
		// the matrix on the GLES30 path.
		if (gl==null)
			System.arraycopy(m,0,clickMatrix,0,16);
	}
	public void setClickMatrixIdentity() {
		System.arraycopy(unitMatrix,0,clickMatrix,0,16);
	}

	public void multClickMatrix(float m[]) {
		if (gl==null) {
			System.arraycopy(clickMatrix, 0, dummyMatrix2, 0, 16);
			Matrix.multiplyMM(clickMatrix, 0, dummyMatrix2, 0, m, 0);
		}
	}

	public void pushClickMatrix() {
		if (gl==null)
			clickMatrixStack.push(clickMatrix.clone());
	}

	public void popClickMatrix() {
		if (gl==null)
			System.arraycopy((float[]) clickMatrixStack.pop(),0,clickMatrix,0,16);
	}

	public void translateClickMatrix(float x,float y, float z) {
		if (gl==null)
			Matrix.translateM(clickMatrix,0,x,y,z);
	}

	public void scaleClickMatrix(float x,float y, float z) {
		if (gl==null)
			Matrix.scaleM(clickMatrix,0,x,y,z);
	}

	// -------------------------------------------------------------------------------
	//
	//  FBMain:: Miscellaneous functions
	//
	// -------------------------------------------------------------------------------

	public void enableBlend() {
		if (gl!=null) {
			gl.glEnable(GLES30.GL_BLEND);
			// Standard alpha blending: result = src·a + dst·(1−a).
			gl.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GLES30.glEnable(GLES30.GL_BLEND);
			GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	public void enableColorBlend() {
		if (gl!=null) {
			gl.glEnable(GLES30.GL_BLEND);
			// The two paths differ: GL10 uses alpha factors, while GLES30 weights by source
			// colour.
			gl.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GLES30.glEnable(GLES30.GL_BLEND);
			GLES30.glBlendFunc(GLES30.GL_SRC_COLOR, GLES30.GL_ONE_MINUS_SRC_COLOR);
		}
	}

	public void enableAdditiveBlend() {
		if (gl!=null) {
			gl.glEnable(GLES30.GL_BLEND);
			// ONE, ONE adds source to destination, so overlapping draws brighten and can saturate.
			gl.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
		} else {
			GLES30.glEnable(GLES30.GL_BLEND);
			GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
		}
	}

	public void disableBlend() {
		if (gl!=null) {
			gl.glDisable(GLES30.GL_BLEND);
		} else {
			GLES30.glDisable(GLES30.GL_BLEND);
		}
	}

	public void enableDepthTest() {
		if (gl!=null) {
			gl.glEnable(GLES30.GL_DEPTH_TEST);
		} else {
			GLES30.glEnable(GLES30.GL_DEPTH_TEST);
		}
	}
	public void disableDepthTest() {
		if (gl!=null) {
			gl.glDisable(GLES30.GL_DEPTH_TEST);
		} else {
			GLES30.glDisable(GLES30.GL_DEPTH_TEST);
		}
	}
	public void enableDepthWrite() {
		if (gl!=null) {
			gl.glDepthMask(true);
		} else {
			GLES30.glDepthMask(true);
		}
	}
	public void disableDepthWrite() {
		if (gl!=null) {
			gl.glDepthMask(false);
		} else {
			GLES30.glDepthMask(false);
		}
	}

	// -------------------------------------------------------------------------------
	//
	//  FBMain:: Getters, Setters and static stuf
	//
	// -------------------------------------------------------------------------------

	public float[] getProjectionMatrixInverse() {
		// Recomputed from the Java array on every call, so on the GL10 path this reflects the
		// array and not the GL matrix stack.
		Matrix.invertM(projectionMatrixInverse,0,projectionMatrix,0);
		return projectionMatrixInverse;
	}
	public float[] getModelViewMatrixInverse() {
		Matrix.invertM(modelViewMatrixInverse,0,modelViewMatrix,0);
		return modelViewMatrixInverse;
	}
	public float[] getModelViewMatrixTranspose() {
		Matrix.transposeM(modelViewMatrixTranspose,0,modelViewMatrix,0);
		return modelViewMatrixTranspose;
	}
	public float[] getWorldViewMatrixInverse() {
		Matrix.invertM(worldViewMatrixInverse,0,worldViewMatrix,0);
		return worldViewMatrixInverse;
	}
	public float[] getClickMatrix() {
		return clickMatrix;
	}
	public float[] getClickMatrixInverse() {
		Matrix.invertM(clickMatrixInverse,0,clickMatrix,0);
		return clickMatrixInverse;
	}

	public float[] getUnitMatrix() {
		return unitMatrix;
	}
	
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public float getScreenAspect() {
		// Integer sizes are cast before dividing; for 1920x1080 this gives about 1.778, and a
		// height of 0 yields Infinity or NaN.
		return (float)width/height;
	}

	public float getScreenAspectSqrt() {
		// For 1920x1080 this is sqrt(1.778) ≈ 1.333.
		return (float) Math.sqrt((float)width/height);
	}

	public DoubleBuffer getDoubleBuffer() {
		return doubleBuffer;
	}

	private void checkScreenColorTex() {
		// Rebuilds the texture only when it is missing or the screen size has changed, so repeated
		// calls in one frame reuse it.
		if ( (screenColorTex==null) ||
			 (screenColorTex.getWidth()!=getWidth()) ||
			 (screenColorTex.getHeight()!=getHeight()) )
			screenColorTex = new Texture(getMain().getWidth(),getMain().getHeight(),3);
	}

	private void checkScreenDepthTex() {
		if ( (screenDepthTex==null) ||
			 (screenDepthTex.getWidth()!=getWidth()) ||
			 (screenDepthTex.getHeight()!=getHeight()) )
			screenDepthTex = new Texture(getMain().getWidth(),getMain().getHeight(),1);
	}

	public Texture getScreenColorTex() {
		checkScreenColorTex();
		screenColorTex.bind(0);
		// Copies a screen-sized block from the lower-left corner of the current read framebuffer
		// into the texture bound on unit 0.
		GLES30.glCopyTexSubImage2D(GLES30.GL_TEXTURE_2D,0,0,0,0,0,getMain().getWidth(),getMain().getHeight());
		return screenColorTex;
	}

	public Texture getScreenDepthTex() {
		checkScreenDepthTex();
		screenDepthTex.bind(0);
		GLES30.glCopyTexSubImage2D(GLES30.GL_TEXTURE_2D,0,0,0,0,0,getMain().getWidth(),getMain().getHeight());
		return screenDepthTex;
	}

	public static long  getTotalMem() {
		String meminfo = null;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			meminfo = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// first line of /proc/meminfo holds the total memory in kB
		if (meminfo != null) {
			// For a first line such as "MemTotal:       2048000 kB", splitting on runs of spaces
			// gives "2048000" at index 1, and multiplying by 1024L returns 2097152000 bytes. The
			// result is -1 when reading fails.
			return Integer.parseInt(meminfo.split(" +")[1])*1024L;
		}
		return -1;
	}

	public int   getRand(int i) {
		if (mainRand==null)
			mainRand = new Random();
		// Returns a value in [0, i); `i` must be positive or `nextInt` throws.
		return mainRand.nextInt(i);
	}
	public float getRand01() {
		if (mainRand==null)
			mainRand = new Random();
		return mainRand.nextFloat();
	}

}
