package org.fb.shadertoy4android;

import android.opengl.GLES30;

import java.nio.FloatBuffer;
import java.util.Stack;

/**
 * OpenGL shader
 * 
 */
public class FBShader extends FBObject {
	/**
	 * resID and assetName record where the source came from so reload() can rebuild the program. 0
	 * and null mean unset.
	 */
	int resID = 0;
	String assetName = null;
	/**
	 * GL program handle. 0 means no usable shader; apply(), remove() and every uniform setter then
	 * do nothing.
	 */
	private int program = 0;
	/**
	 * Holds the program that was current before each apply(). Each remove() pops one entry, so
	 * calls must come in apply/remove pairs.
	 */
	private Stack oldprogs = null;

// ---------------------------------------------------------------------------
// Ctor etc
// ---------------------------------------------------------------------------

	public FBShader(int id) {
		resID = id;
		// A program is only built when there is no GL10 context (the GLES 3.0 path). Otherwise
		// program stays 0.
		if (getMain().gl == null)
			program = FBUtils.loadShader(id);
		oldprogs = new Stack();
	}

	/**
	 * Loads either from an asset ("asset:" prefix) or from the passed source
	 * 
	 * @param src
	 */
	public FBShader(String src) {
		// The name keeps its "asset:" prefix, which loadShader strips. Inline source is not
		// stored, so reload() cannot rebuild it.
		if (src.startsWith("asset:"))
			assetName = src;
		if (getMain().gl == null)
			program = FBUtils.loadShader(src);
		oldprogs = new Stack();
	}

	public void load(int id) {
		resID = id;
		if (getMain().gl == null)
			program = FBUtils.loadShader(id);
	}

	/**
	 * Loads either from an asset ("asset:" prefix) or from the passed source
	 * 
	 * @param src
	 */
	public void load(String src) {
		if (src.startsWith("asset:"))
			assetName = src;
		if (getMain().gl == null)
			program = FBUtils.loadShader(src);
	}

	/**
	 * The asset name wins over the resource id. A shader built from inline source has neither and
	 * is left as it is.
	 */
	public void reload() {
		if (assetName != null)
			load(assetName);
		else if (resID != 0)
			load(resID);
	}

// ---------------------------------------------------------------------------
// Shader loader etc.
// ---------------------------------------------------------------------------

	public void render() {
		// apply and remove bracket the draw, so the program that was current before is current
		// again afterwards.
		apply();
		super.render();
		remove();
	}

	/**
	 * checks if the shader is initialized
	 * 
	 * @return true/false
	 */
	public boolean ok() {
		return program != 0;
	}

	/**
	 * sets the shader as the current OpenGL shader
	 */
	void apply() {
		if (getMain().gl != null)
			return; // OpenGL ES 1.1 can't do shaders...
		if (program == 0)
			return; // no shader...

		int[] prog = new int[1];
		// Saves the current program for remove(). Nested apply() calls push one entry each.
		GLES30.glGetIntegerv(GLES30.GL_CURRENT_PROGRAM, prog, 0);
		FBUtils.checkGlError("shader.apply: after getprog");
		oldprogs.push(new Integer(prog[0]));

		GLES30.glUseProgram(program); // set the program
		FBLog.i("FBShader.apply", "<" + getName() + "> prog=" + program);
		FBUtils.checkGlError("shader.apply: apfter useprog");
		// Ties samplers s_tex_0..s_tex_3 to texture units 0..3. GL ignores location -1, so a
		// shader without one of these names is not affected.
		GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "s_tex_0"), 0);
		GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "s_tex_1"), 1);
		GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "s_tex_2"), 2);
		GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "s_tex_3"), 3);
		FBUtils.checkGlError("shader.apply: apfter uniforms");
		GLES30.glUseProgram(program); // set the program
		FBUtils.checkGlError("shader.apply: apfter useprog");
	}

	/**
	 * sets the previously active shader as active shader in OpenGL
	 */
	void remove() {
		if (getMain().gl != null)
			return; // OpenGL ES 1.1 can't do shaders...
		if (program == 0)
			return; // no shader...

		// If remove() is called without a matching apply(), the stack is empty and program 0 (no
		// program) is made current.
		if (oldprogs.empty())
			GLES30.glUseProgram(0);
		else
			GLES30.glUseProgram(((Integer) oldprogs.pop()).intValue());
	}

	/*
	 * these set uniform variables named 'name' to the passed value
	 */
	void setUniform4f(String name, float x, float y, float z, float w) {
		// glUniform writes to the program currently in use, so these setters only reach this
		// shader between apply() and remove().
		if (program != 0)
			GLES30.glUniform4f(GLES30.glGetUniformLocation(program, name), x,
					y, z, w);
	}

	void setUniform3f(String name, float x, float y, float z) {
		if (program != 0)
			GLES30.glUniform3f(GLES30.glGetUniformLocation(program, name), x, y,
					z);
	}

	void setUniform2f(String name, float x, float y) {
		if (program != 0)
			GLES30.glUniform2f(GLES30.glGetUniformLocation(program, name), x, y);
	}

	void setUniform1f(String name, float x) {
		if (program != 0)
			GLES30.glUniform1f(GLES30.glGetUniformLocation(program, name), x);
	}

	void setUniform1i(String name, int x) {
		if (program != 0)
			GLES30.glUniform1i(GLES30.glGetUniformLocation(program, name), x);
	}

	/**
	 * num counts vectors, not floats: v needs at least num*N floats. For example, setUniform3fv
	 * with num=2 needs 6 floats.
	 */
	void setUniform1fv(String name, int num, float v[]) {
		if (program != 0)
			GLES30.glUniform1fv(GLES30.glGetUniformLocation(program, name), num,
					FloatBuffer.wrap(v));
	}

	void setUniform2fv(String name, int num, float v[]) {
		if (program != 0)
			GLES30.glUniform2fv(GLES30.glGetUniformLocation(program, name), num,
					FloatBuffer.wrap(v));
	}

	void setUniform3fv(String name, int num, float v[]) {
		if (program != 0)
			GLES30.glUniform3fv(GLES30.glGetUniformLocation(program, name), num,
					FloatBuffer.wrap(v));
	}

	void setUniform4fv(String name, int num, float v[]) {
		if (program != 0)
			GLES30.glUniform4fv(GLES30.glGetUniformLocation(program, name), num,
					FloatBuffer.wrap(v));
	}

	/*
	 * these make the shader active and set a named shader variable to the passed
	 * value then restore the previously active shader.
	 */
	public void setParameter(String name, float x) {
		// Each call does a full save, use and restore of the program, so group several parameters
		// between one apply()/remove() pair when possible.
		apply();
		setUniform1f(name, x);
		remove();
	}

	public void setParameter(String name, float x, float y) {
		apply();
		setUniform2f(name, x, y);
		remove();
	}

	public void setParameter(String name, float x, float y, float z) {
		apply();
		setUniform3f(name, x, y, z);
		remove();
	}

	public void setParameter(String name, float x, float y, float z, float w) {
		apply();
		setUniform4f(name, x, y, z, w);
		remove();
	}

	public void setParameter1v(String name, int num, float v[]) {
		apply();
		setUniform1fv(name, num, v);
		remove();
	}

	public void setParameter2v(String name, int num, float v[]) {
		apply();
		setUniform2fv(name, num, v);
		remove();
	}

	public void setParameter3v(String name, int num, float v[]) {
		apply();
		setUniform3fv(name, num, v);
		remove();
	}

	public void setParameter4v(String name, int num, float v[]) {
		apply();
		setUniform4fv(name, num, v);
		remove();
	}
}
