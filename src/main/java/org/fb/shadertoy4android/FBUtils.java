/*
 * Static helpers shared by the renderer: timing, fixed-function matrix stack handling, GL error
 * draining, shader building, app file and asset I/O, downloads, a texture flip pass and small math
 * helpers. Shader text is read from a raw resource, asset or private file, expanded through
 * #include lines, split at a marker into vertex and fragment parts, compiled and linked into a
 * program id that is 0 on any failure. Most I/O helpers reach Android through
 * FBMain.getInstance().context. Open helpers return null on failure, and callers check for null
 * before reading or writing.
 */
package org.fb.shadertoy4android;

import android.content.Context;
import android.opengl.GLES30;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helper functions
 *
 */
class FBUtils {
	private static String TAG = "FBUtils";
	/**
	 * Returns the system time in seconds.
	 * @return system time in seconds
	 */
	public static double time_s() {
		// System.nanoTime has an arbitrary origin, so the result is only meaningful as a
		// difference between two calls.
		return System.nanoTime()*1e-9;
	}
	
	/**
	 * Saves and resets both the projection and model view matrices and leaves model view active;
	 * each call must be paired with popMatrices, which pops the two stacks in reverse order.
	 */
	public static void pushMatricesAndLoadIdentity(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity(); // set up identity matrix for projection
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity(); // set up identity matrix for world transformations
	}

	public static void popMatrices(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW); // leave the model view matrix active
	}

	/*
	 * Tests if there is an OpenGL error.
	 * @param op the name of the last GL command
	 */
	public static void checkGlError(String op) {
		int error;
		// glGetError returns one error flag per call, so the loop drains every pending flag and
		// logs each one, keeping stale errors out of the next check.
		while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
			FBLog.e( "GL glGetError", op + ": glError " + error);
        }
    }

	// loads identity into a 16x4 matrix (not neccessarily 4x4...)
	public static void loadIdentity(float [] m,int offs) {
		// Writes m[offs..offs+15] with 1 at offsets 0, 5, 10 and 15 (i%5==0), which is the diagonal
		// of a 4x4 matrix.
		for (int i=0; i<16; i++)
			m[offs+i] = (float) ((i%5)==0 ? 1 : 0); 
	}
	
	/**
	 * An "asset:" source is first replaced by the text of the named asset or file. After that, src
	 * must hold both stages in one string.
	 */
	static public int loadShader(String src) {
		if (src.startsWith("asset:"))
			src = loadShaderStr(src.substring(6)); // strip "asset:" prefix
		FBLog.i("allShader", src);
		String vertexSource = src.substring(0,src.indexOf("/*ARB_fragment_shader*/")-1);
		String fragmentSource = src.substring(src.indexOf("/*ARB_fragment_shader*/"));
		FBLog.i("vertShader", vertexSource);
		FBLog.i("fragShader", fragmentSource);
		return createProgram(vertexSource, fragmentSource);
	}
	
	static public int loadShader(int id) {
		return loadShader(loadShaderStr(id));
	}
	
	static public int loadShaderAsset(String name) {
		return loadShader(loadShaderStr(name));
	}
	static public String loadShaderStr(int id) {
		FBLog.i("FBUtils.loadShader", "loading shader by resource "+
				FBMain.getInstance().context.getResources().getString(id));
		// The resource is opened as a raw stream and goes through the same include-expanding
		// reader as assets.
		InputStream is = FBMain.getInstance().context.getResources().openRawResource(id);
		return loadShaderStr(is);
	}
	static public String loadShaderStr(String name) {
		FBLog.i("FBUtils.loadShader", "loading shader by asset " + name);
		String rstr;
		// Looks in the APK assets first, then falls back to the app's private files directory. If
		// both fail, the result is the empty string.
		try {
			InputStream is = FBMain.getInstance().context.getAssets().open(name);
			rstr = loadShaderStr(is);
		} catch (IOException e) {
			try {
				InputStream is = FBMain.getInstance().context.openFileInput(name);
				rstr = loadShaderStr(is);
			} catch (IOException e2) {
				rstr = "";
			}
		}
		return rstr;
	}
	/**
	 * Reads line by line and appends each line with "\n". A line like "#include common.glsl" is
	 * replaced by a marker comment followed by the text that loadShaderStr("common.glsl") returns,
	 * which goes through this method again, so includes can nest.
	 */
	static public String loadShaderStr(InputStream is) {
		FBLog.i("FBUtils.loadShader", "loading shader string...");
		StringBuilder sb = new StringBuilder();
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		do {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				// A read error is treated like end of stream, so whatever was read so far is
				// returned.
				line = null; // a read error ends the source
			}
			if (line != null) {
				// match include. Insert the included file into the source if found.
				Pattern r = Pattern.compile("^#include (.*)$");
				Matcher m = r.matcher(line);
				if (m.matches()) {
					sb.append("//...included below: " + line + "\n");
					sb.append(loadShaderStr(m.group(1)));
				} else {
					sb.append(line + "\n");
				}
			}
		} while (line != null);
		try {
			reader.close();
		} catch (IOException e) {
		}
		return sb.toString();
	}

	/**
	 * Creates OpenGL 2 vertex and fragment shader, loads the sources, creates
	 * program and links it.
	 * 
	 * @param vertexSource
	 *            is the vertex shader source
	 * @param fragmentSource
	 *            is the pixel shader source
	 * @return program index as OpenGL2 sees it.
	 */
	private static int createProgram(String vertexSource, String fragmentSource) {
		FBLog.e("compiling vertShader", "hallo");
		// The vertex stage is compiled first; if it fails, the method returns 0 before the
		// fragment stage is tried.
		int vertexShader = loadSingleShader(GLES30.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		FBLog.e("compiling pixShader", "hallo");
		int pixelShader = loadSingleShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
		if (pixelShader == 0) {
			// The already compiled vertex shader is deleted when the fragment stage fails.
			GLES30.glDeleteShader(vertexShader);
			return 0;
		}
		FBLog.e("linking", "hallo");
		int program = GLES30.glCreateProgram();
		if (program != 0) {
			GLES30.glAttachShader(program, vertexShader);
			GLES30.glAttachShader(program, pixelShader);
			GLES30.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
			// When linking fails, the info log is printed and the program is deleted. The result
			// is 0, which FBShader.ok() and the program != 0 checks in FBShader read as "no
			// shader".
			if (linkStatus[0] != GLES30.GL_TRUE) {
				FBLog.e(TAG, "Could not link program: ");
				FBLog.e(TAG, GLES30.glGetProgramInfoLog(program));
				GLES30.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	// prefixes each line of the source with its line number (for error logs)
	private static String addLineNumbers(String s) {
		String r = "";
		// Splits on the platform line separator and numbers lines from zero with five-digit
		// padding, so the first line becomes "00000:".
		String[] lines = s.split(System.getProperty("line.separator"));
		for (int i = 0; i < lines.length; i++)
			r += String.format("%05d:", i) + lines[i] + "\n";
		return r;
	}

	private static int loadSingleShader(int shaderType, String source) {
		int shader = GLES30.glCreateShader(shaderType);
		if (shader != 0) {
			GLES30.glShaderSource(shader, source);

			FBLog.i("loadSingleShader", "compiling shader");
			GLES30.glCompileShader(shader);
			FBLog.i("loadSingleShader", "shader compiled "+shader);
			int[] compiled = new int[1];
			GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
			FBLog.i("loadSingleShader", "got shader status "+shader);
			// When compilation fails, the numbered source is logged before the info log so that
			// line numbers in the driver message can be matched. The shader is then deleted and 0
			// returned.
			if (compiled[0] == 0) {
				FBLog.e( "source", addLineNumbers(source));
				FBLog.e(TAG, "Could not compile shader " + shaderType + ":");
				FBLog.e(TAG, GLES30.glGetShaderInfoLog(shader));
				GLES30.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	public static boolean fileExistsExternal(String fname) {
		File file = new File(fname);
		return file.exists();		
	}

	public static boolean fileExistsInternal(String fname) {
		// Matches against the bare names listed by the app's private files directory, so fname
		// must be a plain file name, not a path.
		return Arrays.asList(FBMain.getInstance().context.fileList()).contains(fname);		
	}

	// Tries /data/data/<package>/files
	public static FileOutputStream openFileOutput(String filename,
			boolean useExternalFiles) {
		// Returns null if the file can't be opened; the exception is only printed.
		FileOutputStream fOut = null;
		try {
			// External files live under getExternalFilesDir(null).
			if (useExternalFiles) { // Tries /sdcard/Android/data/<package>/files
				fOut = new FileOutputStream(new File(FBMain
						.getInstance().context.getExternalFilesDir(null),
						filename));
			} else {
				// fOut would be >/data/data/<package>/files
				fOut = FBMain.getInstance().context.openFileOutput(filename,
						Context.MODE_PRIVATE);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return fOut;
	}

	// Tries /data/data/<package>/files
	public static FileInputStream openFileInput(String filename,
			boolean useExternalFiles) {
		FileInputStream fIn = null;
		try {
			if (useExternalFiles) { // Tries /sdcard/Android/data/<package>/files
				fIn = new FileInputStream(new File(FBMain
						.getInstance().context.getExternalFilesDir(null),
						filename));
			} else {
				// fIn would be >/data/data/<package>/files
				fIn = FBMain.getInstance().context.openFileInput(filename);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return fIn;
	}

	public static void downloadFile(String urlStr, String filename) {
		downloadFile(urlStr, filename, false);
	}
	/* 
	 * download a file from the net and store into an internal / external file.
	 */
	public static void downloadFile(String urlStr, String filename, 
			                        boolean useExternalFiles) {
		// Copies the response into the target file in 1 KB chunks and logs the total byte count.
		// Any exception, including a null output stream, is caught and logged, so callers never
		// see a failure.
		try {
			URL url = new URL(urlStr);
			/** Opening Connection */
			URLConnection connection = url.openConnection();
			connection.connect();
			InputStream input = new BufferedInputStream(url.openStream(), 8192);
			OutputStream output = openFileOutput(filename,useExternalFiles);
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				total += count;
			}
			FBLog.i("FBUtils.downloadFile","size="+total+" name="+urlStr);
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			FBLog.e("Error: ", e.getMessage());
		}
	}

	/**
	 * Returns null when the asset can't be opened.
	 */
	public static InputStream openAssetInput(String filename) {
		InputStream fIn = null;
		try {
			fIn = FBMain.getInstance().context.getAssets().open(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return fIn;
	}

	public static FileOutputStream openFileOutput(String filename) {
		return openFileOutput(filename,false);
	}

	public static FileInputStream openFileInput(String filename) {
		return openFileInput(filename, false);
	}

	/**
	 * Returns null if the asset can't be opened or a read fails. Otherwise every line ends with
	 * "\n", including the last.
	 */
	public static String loadAsset2String(String filename) {
		String line = null;
		try {
			InputStream fIn = FBUtils.openAssetInput(filename);
			if (fIn != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(
						fIn));
				StringBuilder total = new StringBuilder();
				while ((line = r.readLine()) != null) {
					total.append(line + "\n");
				}
				fIn.close();
				line = total.toString();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return line;
	}

	/**
	 * Same behaviour as loadAsset2String, but reads from the internal or external files directory.
	 */
	public static String loadFile2String(String filename, boolean useExternalFiles) {
		String line = null;
		try {
			FileInputStream fIn = FBUtils.openFileInput(filename,useExternalFiles);
			if (fIn != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(
						fIn));
				StringBuilder total = new StringBuilder();
				while ((line = r.readLine()) != null) {
					total.append(line + "\n");
				}
				fIn.close();
				line = total.toString();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return line;
	}
	
	public static void saveString2File(String str, String filename, boolean useExternalFiles) {
		FBLog.e("FBUtils", "saving file");
		try {
			// When the file can't be opened, nothing is written and no error reaches the caller.
			FileOutputStream fOut = FBUtils.openFileOutput(filename,useExternalFiles);
			if (fOut != null) {
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
		        osw.write(str);
		        osw.flush();
		        osw.close();
			}
	    } catch (IOException ioe) {
			ioe.printStackTrace();
	    }
	}

	public static String loadFile2String(String filename) {
		return loadFile2String(filename, false);
	}
	public static void saveString2File(String str, String filename) {
		saveString2File(str, filename, false);
	}
	
	/**
	 * Draws tex through the flip shader with flipXY=(0,1) into a temporary framebuffer of the same
	 * size, then copies that image back over tex. A texture with zero width or height is left
	 * untouched.
	 */
	public static void textureFlipY(FBTexture tex) {
		int w = tex.getWidth();
		int h = tex.getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		FBLog.i("flipping tex", "Size="+w+"x"+h);
		FBShader sh = new FBShader("asset:texture_flip_xy.glsl");
		FBQuad quad = new FBQuad();
		FBFrameBuffer fb = new FBFrameBuffer(w,h);
		fb.enable();
		sh.apply();
		// setParameter does its own apply/remove on top of the earlier apply, so the program set
		// by sh.apply() is still active when the quad is drawn.
		sh.setParameter("flipXY", 0,1);
		tex.bind();
		quad.render();
		sh.remove();
		// Copies from the framebuffer that is still enabled into whatever texture is bound to
		// GL_TEXTURE_2D, which is tex after the bind above. This therefore has to run before
		// fb.disable().
		GLES30.glCopyTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
		FBUtils.checkGlError("glCopyTexSubImage2D");
		fb.disable();
		fb.release();
	}
	public static void sleep(int msec) {
		try {
			// An interruption cuts the sleep short and only prints the stack trace.
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static double fract(double x) {
		// Gives the fractional part toward negative infinity, so the result lies in [0,1) even for
		// negative input: fract(-1.25) = -1.25 - (-2) = 0.75.
		return x-Math.floor(x);
	}

	public static int max(int a, int b) {
		return a>b ? a:b;
	}
	public static int min(int a, int b) {
		return a<b ? a:b;
	}
	public static float max(float a, float b) {
		return a>b ? a:b;
	}
	public static float min(float a, float b) {
		return a<b ? a:b;
	}
	public static double max(double a, double b) {
		return a>b ? a:b;
	}
	public static double min(double a, double b) {
		return a<b ? a:b;
	}
	public static String matrix2String(float [] m) {
		// Prints all 16 entries in array order, in four groups of four separated by double spaces.
		return " " + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + ",  "
		            + m[4] + "," + m[5] + "," + m[6] + "," + m[7] + ",  "
		            + m[8] + "," + m[9] + "," + m[10] + "," + m[11] + ",  "
		            + m[12] + "," + m[13] + "," + m[14] + "," + m[15];
	}
}
