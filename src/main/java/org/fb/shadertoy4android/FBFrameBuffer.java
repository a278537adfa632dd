/*
 * Renders into textures through a GL ES 3.0 framebuffer object, by default ping-ponging between
 * two color textures. render() binds the front texture for shaders to read; enable() saves the
 * current framebuffer binding and viewport, binds this one at its own size and attaches the back
 * texture; the inherited render() draws; the textures swap; disable() restores the saved state.
 * Assigning an explicit color or depth texture releases the owned textures and ends the swapping.
 */
package org.fb.shadertoy4android;

import android.opengl.GLES30;

public class FBFrameBuffer extends FBTexture{
	/**
	 * Filled by enable() and read by disable(), so the two must be paired and not nested, or an
	 * inner enable overwrites the outer saved state.
	 */
	private int[] oldfb = new int[1]; // intermediate
	private int[] oldvp = new int[4]; // intermediate
	private int width, height;
	private boolean doublebuffer = true;
	private int fb, depthRb;
	private Texture colorTexFront, depthTexFront;
	private Texture colorTexBack, depthTexBack;

	public FBFrameBuffer(int w, int h, boolean b_float){ // b_float : float texture format
		colorTexFront = new Texture(w, h, b_float);
		colorTexBack = new Texture(w, h, b_float);
		width = w;
		height = h;

		int[] tmp = new int[1];
		FBUtils.checkGlError("before glGenFramebuffers");
		GLES30.glGenFramebuffers(1, tmp, 0);
		fb = tmp[0];
		FBLog.i("FBFrameBuffer", "fb = " + fb);
		FBUtils.checkGlError("glGenFramebuffers");
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb);
		FBUtils.checkGlError("glBindFramebuffer");
		// attach a texture for color data
		setInternalColorTex(colorTexBack);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_NONE);
		FBUtils.checkGlError("glBindFramebuffer");
	}

	public FBFrameBuffer(int w, int h){ // default is byte texture
		this(w, h, false);
	}

	@Override
	public void release() {
		if (colorTexFront != null) colorTexFront.release();
		if (depthTexFront != null) depthTexFront.release();
		// After setColorTex or setDepthTex, front and back are the same object, and these identity
		// checks keep it from being released twice.
		if (colorTexBack != null && colorTexBack != colorTexFront) colorTexBack.release();
		if (depthTexBack != null && depthTexBack != depthTexFront) depthTexBack.release();
		int[] dummy = new int[1];
		dummy[0] = fb;
		GLES30.glDeleteFramebuffers(1, dummy, 0);
		dummy[0] = depthRb; // 0, which GL ignores, unless addDepth made one
		GLES30.glDeleteRenderbuffers(1, dummy, 0);
	}

	/**
	 * Adds a 16-bit depth renderbuffer of the framebuffer's size and leaves this framebuffer bound
	 * on return.
	 */
	public void addDepth() {
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb);
		FBUtils.checkGlError("glBindFramebuffer");
		int[] tmp = new int[1];
		// attach a renderbuffer for depth data (lightweight texture)
		GLES30.glGenRenderbuffers(1, tmp, 0);
		depthRb = tmp[0];
		FBUtils.checkGlError("glGenRenderbuffers");
		GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, depthRb);
		FBUtils.checkGlError("glBindRenderbuffer");
		GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16 , width, height);
		FBUtils.checkGlError("glRenderbufferStorage");
		// and attach the depth buffer
		GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_RENDERBUFFER, depthRb);
		FBUtils.checkGlError("glFramebufferRenderbuffer");
	}

	@Override
	public void render() {
		FBUtils.checkGlError("before fb.render");
		// Binding the front before drawing lets the shader read the last result while writing the
		// back: pass 1 reads A and writes B, the swap makes B front, pass 2 reads B and writes A.
		bind();
		enable();
		super.render();
		swapBuffers();
		disable();
	}

	void swapBuffers() {
		// With double buffering off, front and back are the same texture, so nothing is exchanged.
		if (doublebuffer) {
			// swap
			Texture tmp;
			tmp = colorTexFront;
			colorTexFront = colorTexBack;
			colorTexBack = tmp;
			// swap
			tmp = depthTexFront;
			depthTexFront = depthTexBack;
			depthTexBack = tmp;
		}
	}

	@Override
	void bind(){ // for Uniform in Shader => bind to texture channel
		colorTexFront.bind();
	}
	@Override
	void bind(int index) {
		colorTexFront.bind(index);
	}

	void enable(){
		FBUtils.checkGlError("before fb.enable");
		// If the completeness check throws, this framebuffer stays bound with its own viewport and
		// disable() is not run.
		GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, oldfb, 0);
		GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, oldvp, 0);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb);
		FBUtils.checkGlError("glBindFramebuffer");
		GLES30.glViewport(0, 0, width, height);
		setInternalColorTex(colorTexBack);
		checkCompleteness();
	}
	void disable(){
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, oldfb[0]);
		FBUtils.checkGlError("glBindFramebuffer 0");
		GLES30.glViewport(oldvp[0], oldvp[1], oldvp[2], oldvp[3]);
	}

	public void setInternalColorTex(Texture tex){
		FBUtils.checkGlError("before glFramebufferTexture2D");
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, tex.getID(), 0);
		FBUtils.checkGlError("glFramebufferTexture2D");
	}

	/**
	 * The given texture becomes both front and back, so release() later releases it too; it is
	 * attached to whichever framebuffer is bound, so this one must be bound.
	 */
	public void setColorTex(Texture tex){
		if (doublebuffer) { // release old
			if(colorTexBack!=colorTexFront)
				colorTexBack.release();
			colorTexFront.release();
		}
		doublebuffer = false;
		colorTexFront = tex;
		colorTexBack = tex;
		setInternalColorTex(tex);
	}

	/**
	 *
	 * @param tex
	 * @param renderTarget // for multiple render target (MRT) support
	 */
	public void setColorTex(Texture tex, int renderTarget){
		if (doublebuffer) { // release old
			if(colorTexBack!=colorTexFront)
				colorTexBack.release();
			colorTexFront.release();
		}
		doublebuffer = false;
		colorTexFront = tex;
		colorTexBack = tex;
		FBUtils.checkGlError("before glFramebufferTexture2D");
		// renderTarget is an offset from attachment 0, so 1 attaches to GL_COLOR_ATTACHMENT1.
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER,
				GLES30.GL_COLOR_ATTACHMENT0 + renderTarget ,
				GLES30.GL_TEXTURE_2D, tex.getID(), 0);
		FBUtils.checkGlError("glFramebufferTexture2D");
	}

	public void setDepthTex(Texture tex){
		// Depth textures are null until setDepthTex assigns one, hence the null checks.
		if (doublebuffer) { // release old
			if(depthTexBack!=null && depthTexBack!=depthTexFront)
				depthTexBack.release();
			if(depthTexFront!=null)
				depthTexFront.release();
		}
		doublebuffer = false;
		depthTexFront = tex;
		depthTexBack = tex;
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_TEXTURE_2D, tex.getID(), 0);
		FBUtils.checkGlError("glFramebufferTexture2D");
		checkCompleteness();
	}

	/**
	 * Checks with this framebuffer bound, then binds the default framebuffer 0 rather than
	 * restoring the earlier binding.
	 */
	public boolean isComplete(){
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb);
		boolean complete = (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_NONE);
		return complete;
	}

	private void checkCompleteness(){
		int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
		if(status!=GLES30.GL_FRAMEBUFFER_COMPLETE)
			throw new RuntimeException("Framebuffer not complete : "+status);
	}

	@Override
	public int getWidth(){
		return width;
	}
	@Override
	public int getHeight(){
		return height;
	}

	/**
	 * Only switches whether swapBuffers exchanges textures; it creates no second texture.
	 */
	public void setDoubleBuffer(boolean db){
		doublebuffer = db;
	}

}
