/*
 * Wraps one OpenGL texture name with its size and target. The texture can be created from images,
 * files, resources, six cube faces, a solid colour or empty storage. Every GL step checks FBMain's
 * GL10 handle: when it is non-null that interface is used with GL_TEXTURE_2D, otherwise the static
 * GLES30 calls are used with the target field. Image sources all pass through load, which decodes
 * a Bitmap, and then loadBitmap, which uploads it; the size fields hold whatever was last loaded
 * or allocated. Later binds, resizes, random fills and TGA saves act on the stored id, so a
 * texture must be created first.
 */
package org.fb.shadertoy4android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

class Texture {

  /**
   * GL texture name; it stays 0 until one of the creating paths generates it, and bind uses
   * whatever value it holds.
   */
  private int id;
  private int width;
  private int height;
  /**
   * Binding target for the GLES30 path; the six-file constructor switches it to the cube-map
   * target before any face is loaded, so loadBitmap and bind then work on the cube map.
   */
  private int target = GLES30.GL_TEXTURE_2D;

  public Texture(InputStream is) {
    this.load(is);
  }

  public Texture(Bitmap bmp) {
    this.loadBitmap(bmp);
  }

  /**
   * Picks the loader from the resource's type name: resources typed float go to loadFloat, and
   * everything else is decoded as an image.
   */
  public Texture(int res) {
    FBLog.i("Texture", "typename " + FBMain.getInstance().context.getResources().getResourceTypeName(res));
    if (FBMain.getInstance().context.getResources().getResourceTypeName(res).equals("float")) {
      loadFloat(FBMain.getInstance().context.getResources().openRawResource(res));
    } else {
      this.load(FBMain.getInstance().context.getResources().openRawResource(res));
    }
  }

  public Texture(String filename) {
    InputStream st;
    // A name such as asset:noise.png loses its six-character prefix and is opened from the app
    // assets; any other name is opened as a file.
    if (filename.startsWith("asset:")) {
      st = FBUtils.openAssetInput(filename.substring(6));
    } else {
      st = FBUtils.openFileInput(filename, false);
    }
    // The extension alone chooses float loading over image decoding.
    if (filename.endsWith(".float")) {
      loadFloat(st);
    } else {
      this.load(st);
    }

    // The stream is closed here after either loader returns; a failure to close is only logged.
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
  }

  /**
   * Builds a cube map from six files, with face i taken from fname i in the order of GL's
   * cube-face enums, starting at positive X. Only face 0 generates the texture name (cubedir 0 in
   * loadBitmap); faces 1 to 5 upload into that same id, so they must come after face 0.
   */
  public Texture(String fname0, String fname1, String fname2, String fname3, String fname4, String fname5) {
    target = GLES30.GL_TEXTURE_CUBE_MAP;
    InputStream st;
    st = FBUtils.openFileInput(fname0, false);
    this.load(st, 0);
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
    st = FBUtils.openFileInput(fname1, false);
    this.load(st, 1);
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
    st = FBUtils.openFileInput(fname2, false);
    this.load(st, 2);
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
    st = FBUtils.openFileInput(fname3, false);
    this.load(st, 3);
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
    st = FBUtils.openFileInput(fname4, false);
    this.load(st, 4);
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
    st = FBUtils.openFileInput(fname5, false);
    this.load(st, 5);
    try {
      st.close();
    } catch (Exception e) {
      FBLog.e("Error: ", e.getMessage());
    }
  }

  /**
   * Allocates empty storage of the given size with no pixel data, for use as a render target. The
   * GL10 path always allocates unsigned-byte RGBA and ignores isFloat.
   */
  public Texture(int _width, int _height, boolean isFloat) {
    this.width = _width;
    this.height = _height;

    GL10 gl = FBMain.getInstance().gl;
    int[] textures = new int[1];
    if (gl != null) {
      gl.glGenTextures(1, textures, 0);
      id = textures[0];

      gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
      // Set the format for minification and magnification
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

      // Use GL_RGBA
      gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, _width, _height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
    } else {
      GLES30.glGenTextures(1, textures, 0);
      id = textures[0];

      GLES30.glBindTexture(target, id);
      // Set the format for minification and magnification
      GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
      GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
      // Use GL_RGBA; float data needs a sized format in GLES 3.0
      int ifmt = isFloat ? GLES30.GL_RGBA16F : GLES30.GL_RGBA;
      GLES30.glTexImage2D(target, 0, ifmt, _width, _height, 0, GLES30.GL_RGBA, isFloat ? GLES30.GL_FLOAT : GLES30.GL_UNSIGNED_BYTE, null);
    }
  }

  /**
   * Empty unsigned-byte RGBA storage.
   */
  public Texture(int _width, int _height) {
    this(_width, _height, false);
  }

  /**
   * Fills a buffer with one colour for every pixel, 4 bytes each in RGBA order with alpha fixed at
   * 255, then uploads it. Channel values are expected in 0..1; for example _r = 0.5 gives 127,
   * because the cast drops the fraction of 127.5.
   */
  public Texture(int _width, int _height, float _r, float _g, float _b) {
    ByteBuffer buf = ByteBuffer.allocateDirect(_width * _height * 4).order(ByteOrder.nativeOrder());

    // set some data
    for (int i = 0; i < _width * _height; i++) {
      // Absolute puts leave the buffer position at 0, so the upload reads from the start without a
      // flip.
      buf.put(i * 4 + 0, (byte) (255 * _r));
      buf.put(i * 4 + 1, (byte) (255 * _g));
      buf.put(i * 4 + 2, (byte) (255 * _b));
      buf.put(i * 4 + 3, (byte) (255));
    }

    this.width = _width;
    this.height = _height;

    GL10 gl = FBMain.getInstance().gl;
    int[] textures = new int[1];
    if (gl != null) {
      gl.glGenTextures(1, textures, 0);
      id = textures[0];

      gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
      // Set the format for minification and magnification
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

      // Use GL_RGBA
      gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, _width, _height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
    } else {
      GLES30.glGenTextures(1, textures, 0);
      id = textures[0];

      GLES30.glBindTexture(target, id);
      // Set the format for minification and magnification
      GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
      GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

      // Use GL_RGBA
      GLES30.glTexImage2D(target, 0, GLES30.GL_RGBA, _width, _height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
    }
  }

  /**
   * Allocates empty storage with 3 components (linear-filtered RGB) or 1 component
   * (nearest-filtered luminance, GLES30 path only). Any other count, or a count of 1 on the GL10
   * path, generates no texture and leaves id at 0.
   */
  public Texture(int _width, int _height, int _compNum) {
    this.width = _width;
    this.height = _height;

    GL10 gl = FBMain.getInstance().gl;
    int[] textures = new int[1];
    if (gl != null) {
      if (_compNum == 3) {
        gl.glGenTextures(1, textures, 0);
        id = textures[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
        // Set the format for minification and magnification
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Use GL_RGB
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, _width, _height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, null);
      }
    } else {
      if (_compNum == 3) {
        GLES30.glGenTextures(1, textures, 0);
        id = textures[0];

        GLES30.glBindTexture(target, id);
        // Set the format for minification and magnification
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        // Use GL_RGB
        GLES30.glTexImage2D(target, 0, GLES30.GL_RGB, _width, _height, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, null);
      }
      if (_compNum == 1) {
        GLES30.glGenTextures(1, textures, 0);
        id = textures[0];

        GLES30.glBindTexture(target, id);
        // Set the format for minification and magnification
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

        FBUtils.checkGlError("glTexImage2D - bla");
        GLES30.glTexImage2D(target, 0, GLES30.GL_LUMINANCE, _width, _height, 0, GLES30.GL_LUMINANCE, GLES30.GL_UNSIGNED_BYTE, null);
        FBUtils.checkGlError("glTexImage2D");
      }
    }
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  int getID() {
    return id;
  }

  /**
   * Reallocates the bound texture as unsigned-byte RGB of the new size; the previous contents are
   * discarded and the new storage holds no defined data.
   */
  public void setSize(int w, int h) {
    width = w;
    height = h;
    bind();
    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB, w, h, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, null);
  }

  /**
   * Deletes the GL texture; the id field keeps its old value.
   */
  public void release() {
    int[] textures = {id};
    GLES30.glDeleteTextures(1, textures, 0);
  }

  public void loadBitmap(Bitmap bmp) {
    this.loadBitmap(bmp, -1);
  }

  /**
   * Uploads a Bitmap, first creating the texture name unless cubedir is 1 to 5. A cubedir of -1
   * writes to the target itself, and 0 to 5 pick the cube face at GL_TEXTURE_CUBE_MAP_POSITIVE_X
   * plus cubedir. Does nothing if FBMain has no instance.
   */
  public void loadBitmap(Bitmap bmp, int cubedir) {
    FBMain main = FBMain.getInstance();
    if (main == null) {
      return;
    }
    GL10 gl = main.gl;

    int[] textures = new int[1];
    // The GL10 path lets GLUtils upload the bitmap directly and ignores cubedir.
    if (gl != null) {
      gl.glGenTextures(1, textures, 0);
      // Generate a texture name to work with
      id = textures[0];

      // Bind the texture to be the active one
      gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
      // Bind the Bitmap to the currently bound texture
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    } else {
      // Faces 1 to 5 of a cube map reuse the id generated for face 0.
      if (cubedir <= 0) {
        GLES30.glGenTextures(1, textures, 0);
        // Generate a texture name to work with
        id = textures[0];
      }
      FBLog.i("loadBitMap", "w=" + bmp.getWidth() + " h=" + bmp.getHeight());
      GLES30.glBindTexture(target, id);

      int ltarget = target;
      if (cubedir >= 0) {
        ltarget = GLES30.GL_TEXTURE_CUBE_MAP_POSITIVE_X + cubedir;
      }

      // Repacks Android's packed ARGB ints into tightly packed bytes: R, G, B, then A only when
      // the bitmap has alpha. For example, pixel 0x80FF2010 becomes FF 20 10 80 with alpha and FF
      // 20 10 without. The buffer therefore holds 4 or 3 bytes per pixel, matching the format
      // chosen below.
      int w = bmp.getWidth();
      int h = bmp.getHeight();
      int rgba[] = new int[w * h];
      bmp.getPixels(rgba, 0, w, 0, 0, w, h);
      boolean alpha = bmp.hasAlpha();
      ByteBuffer bb = ByteBuffer.allocate((alpha ? 4 : 3) * w * h);
      int cnt = 0;
      for (int i = 0; i < w * h; i++) {
        bb.put(cnt, (byte) ((rgba[i] >> 16) & 0xff));
        cnt++;
        bb.put(cnt, (byte) ((rgba[i] >> 8) & 0xff));
        cnt++;
        bb.put(cnt, (byte) (((rgba[i] >> 0) & 0xff)));
        cnt++;
        if (alpha) {
          bb.put(cnt, (byte) ((rgba[i] >> 24) & 0xff));
          cnt++;
        }
      }
      if (alpha) {
        GLES30.glTexImage2D(ltarget, 0, GLES30.GL_RGBA, w, h, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, bb);
      } else {
        GLES30.glTexImage2D(ltarget, 0, GLES30.GL_RGB, w, h, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, bb);
      }
      GLES30.glGenerateMipmap(target);

      // Trilinear minification samples the mipmaps generated just above.
      GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
      GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
      // For a cube map the min filter is reset to plain linear, so only its base level is sampled.
      if (target == GLES30.GL_TEXTURE_CUBE_MAP) {
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
      }
    }
    // Width and height come from the last bitmap, so for a cube map they are those of the last
    // face.
    this.width = bmp.getWidth();
    this.height = bmp.getHeight();
  }

  /**
   * Resizes the texture and fills it with random RGB bytes, 3 per pixel (64x64 gives 12288 bytes).
   * An unseeded Random gives different noise on every call. An id must already exist, because this
   * method only binds.
   */
  public void createRand(int _width, int _height) {
    width = _width;
    height = _height;

    bind();
    byte[] data = new byte[width * height * 3];
    Random rand = new Random();
    rand.nextBytes(data);
    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB, _width, _height, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
  }

  public void loadFloat(InputStream is) {
  }

  /**
   * Decodes with BitmapFactory; a stream that cannot be decoded is logged and leaves the texture
   * unchanged.
   */
  public void load(InputStream is) {
    load(is, -1);
  }

  public void load(InputStream is, int cubedir) {
    Bitmap bmp = BitmapFactory.decodeStream(is);
    if (bmp != null) {
      loadBitmap(bmp, cubedir);
    } else {
      FBLog.e("Texture.load", "couldnt load bitmap (=null)");
    }
  }

  public void save_tga(String name) {
    this.save_tga(name, null);
  }

  /**
   * Writes the pixels as a 32-bit TGA into the app's private files directory, replacing any file
   * of that name. pixels must expose a backing array with at least width*height*4 bytes in RGBA
   * order; a direct buffer has no backing array, so array() throws. With null, an all-zero pixel
   * block of that size is written.
   */
  public void save_tga(String name, ByteBuffer pixels) {
    byte[] data;

    if (pixels == null) {
      data = new byte[width * height * 4];
    } else {
      data = pixels.array();
    }

    bind();
    FBLog.i("Texture", "saving to " + FBMain.getInstance().context.getFilesDir().getAbsolutePath() + "/" + name);
    try {
      FileOutputStream fOut = FBMain.getInstance().context.openFileOutput(name, Context.MODE_PRIVATE);

      byte buf[] = new byte[width * height * 4 + 18];

      // Builds the 18-byte header. Bytes 12 to 15 hold width and height little-endian: width 640
      // (0x0280) gives byte 12 = 0x80 and byte 13 = 0x02.
      for (int i = 0; i < 18; i++) {
        buf[i] = 0;
      }
      buf[2] = 2;
      buf[12] = (byte) (width & 0x00ff);
      buf[13] = (byte) ((width & 0xff00) >> 8);
      buf[14] = (byte) (height & 0x00ff);
      buf[15] = (byte) ((height & 0xff00) >> 8);
      buf[16] = 32;
      buf[17] = (1 << 3) | (1 << 5); //alpha and top-down origin

      System.arraycopy(data, 0, buf, 18, width * height * 4);
      // TGA stores each pixel as B, G, R, A, so bytes 0 and 2 of every 4-byte pixel are swapped
      // from the RGBA input.
      for (int i = 18; i < width * height * 4 + 18; i += 4) {
        byte c = buf[i];
        buf[i] = buf[i + 2];
        buf[i + 2] = c;
      }
      fOut.write(buf, 0, width * height * 4 + 18);
      fOut.flush();
      fOut.close();

    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Binds to the current texture unit; does nothing when FBMain has no instance.
   */
  public void bind() {
    FBMain main = FBMain.getInstance();
    if (main == null) {
      return;
    }

    GL10 gl = main.gl;
    if (gl != null) {
      gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
    } else {
      GLES30.glBindTexture(target, id);
    }
  }

  /**
   * Binds to unit channel (0 for GL_TEXTURE0, 1 for the next unit) and then switches back to unit
   * 0, so later binds without a channel still target unit 0.
   */
  public void bind(int channel) {
    FBMain main = FBMain.getInstance();
    if (main == null) {
      return;
    }

    GL10 gl = main.gl;
    if (gl != null) {
      // legacy GL path: the unit is only switched for a texture with an assigned id
      if (id > 0) {
        gl.glActiveTexture(GL10.GL_TEXTURE0 + channel);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
      }
    } else {
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + channel);
      GLES30.glBindTexture(target, id);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
    }
  }
}
