package standin;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU. Robolectric's ShadowGLES20 hands out texture, framebuffer, shader and
 * program names and reports compile, link and framebuffer completeness; every other GL call does
 * nothing and returns 0 or null. This adds the queries that the app and its user read back: the
 * strings of glGetString, the program in use, and the uniforms of a program (each name has a
 * location, and glUniform* values are kept for glGetUniformfv). Nothing is drawn.
 */
@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {
	private static int program;
	private static final Map<String, Integer> locations = new HashMap<>();
	private static final Map<Integer, float[]> uniforms = new HashMap<>();

	@Resetter
	public static void reset() {
		program = 0;
		locations.clear();
		uniforms.clear();
	}

	@Implementation
	protected static String glGetString(int name) {
		return name == GLES20.GL_EXTENSIONS ? "GL_OES_EGL_image_external GL_EXT_color_buffer_float" : "stand-in";
	}

	@Implementation
	protected static void glUseProgram(int p) {
		program = p;
	}

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES20.GL_CURRENT_PROGRAM)
			params[offset] = program;
	}

	@Implementation
	protected static int glGetUniformLocation(int p, String name) {
		return locations.computeIfAbsent(p + " " + name, k -> locations.size() + 1);
	}

	private static void set(int location, float... v) {
		if (program != 0)
			uniforms.put(location, v);
	}

	@Implementation
	protected static void glUniform1i(int location, int x) {
		set(location, x);
	}

	@Implementation
	protected static void glUniform1f(int location, float x) {
		set(location, x);
	}

	@Implementation
	protected static void glUniform2f(int location, float x, float y) {
		set(location, x, y);
	}

	@Implementation
	protected static void glUniform3f(int location, float x, float y, float z) {
		set(location, x, y, z);
	}

	@Implementation
	protected static void glUniform4f(int location, float x, float y, float z, float w) {
		set(location, x, y, z, w);
	}

	@Implementation
	protected static void glUniform3fv(int location, int count, FloatBuffer v) {
		float[] a = new float[3 * count];
		v.duplicate().get(a);
		set(location, a);
	}

	@Implementation
	protected static void glGetUniformfv(int p, int location, float[] params, int offset) {
		float[] v = uniforms.getOrDefault(location, new float[0]);
		System.arraycopy(v, 0, params, offset, v.length);
	}
}
