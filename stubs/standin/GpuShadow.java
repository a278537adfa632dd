package standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU. Robolectric's ShadowGLES20 hands out texture, framebuffer, shader and
 * program names and reports compile, link and framebuffer completeness; every other GL call does
 * nothing and returns 0 or null. This adds the strings that glGetString is asked for. Nothing is
 * drawn.
 */
@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {

	@Implementation
	protected static String glGetString(int name) {
		return name == GLES20.GL_EXTENSIONS ? "GL_OES_EGL_image_external GL_EXT_color_buffer_float" : "stand-in";
	}
}
