/*
 * Plays a video with MediaPlayer into a SurfaceTexture backed by an external OES texture. On each
 * render it copies the newest frame into the inherited FBTexture, so it can be sampled like any
 * other texture. The constructor opens and starts the player through initVid, which also resizes
 * the inherited texture to the video size. render latches the frame, creates the OES shader, a
 * framebuffer and a full-screen quad on first use, and draws the quad into the framebuffer with
 * getTex() as the colour target. release stops the player and frees the surface objects and
 * external texture; a second call returns at once.
 */
package org.fb.shadertoy4android;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES30;
import android.view.Surface;

class VideoTexture extends FBTexture {

  /**
   * Texture target of the external texture that the SurfaceTexture writes video frames into.
   */
  private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
  private int vidTex;
  private SurfaceTexture surfaceTex;
  private Surface surface;
  private MediaPlayer mp;
  private FBShader oesShader = null;
  private FBFrameBuffer fb = null;
  private FBObject screenQuad = null;
  private int frameCount = 0;
  /**
   * Cleared each time render latches a frame, and on release.
   */
  public boolean frameAvailable;
  private int vidW = 0;
  private int vidH = 0;

  /**
   * Flip amounts sent to the OES shader every frame; the same array is registered as the flipXY
   * parameter, starting at 0,0.
   */
  private float[] m_flipXY = new float[2];

  /**
   * The 640x480 passed to the superclass is replaced by the video size in initVid once the video
   * opens.
   */
  VideoTexture(String name) {
    super(640, 480);
    int[] wh = new int[2];
    initVid(wh, name);
    frameAvailable = false;
    m_flipXY[0] = 0.0f;
    m_flipXY[1] = 0.0f;
    this.addParameter("flipXY", 2, m_flipXY);

  }

  @Override
  public void release() {
    FBLog.i("VideoTexure.release", "releasing....");
    frameAvailable = false;
    if (mp == null) // not opened, or released already
      return;
    // The player is stopped first and released last, after the listener, SurfaceTexture, Surface
    // and external texture; setting mp to null makes a later call return at the check above.
    mp.stop();
    surfaceTex.setOnFrameAvailableListener(null);
    surfaceTex.release();
    if (surface != null) {
      surface.release();
    }
    int[] textures = {vidTex};
    GLES30.glDeleteTextures(1, textures, 0);
    mp.release();
    mp = null;
    surfaceTex = null;
    surface = null;
  }

  void initVid(int wh[], String vidUrl) {
    int[] textures = new int[1];
    GLES30.glGenTextures(1, textures, 0);
    // Generate a texture name to work with
    vidTex = textures[0];

    GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, vidTex);

    GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
    GLES30.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

    // MediaPlayer.create prepares the player synchronously and returns null on failure, which is
    // why the texture name is deleted below.
    mp = MediaPlayer.create(getMain().context, Uri.parse(vidUrl));
    if (mp == null) { // the video can't be opened: the channel stays blank
      FBLog.e("initVid", "cannot open " + vidUrl);
      GLES30.glDeleteTextures(1, textures, 0);
      return;
    }
    mp.setLooping(true);
    surfaceTex = new SurfaceTexture(vidTex);
    surface = new Surface(surfaceTex);
    mp.setSurface(surface);

    FBLog.e("surface:", "id=" + Integer.toString(getID()));
    // The video size is read only after create has prepared the player; it feeds setSize here and
    // the framebuffer created in render.
    vidW = mp.getVideoWidth();
    vidH = mp.getVideoHeight();

    FBLog.i("initVid", "  choosing " + Integer.toString(vidW) + "x" + Integer.toString(vidH));
    this.setSize(vidW, vidH);
    mp.start();

  }

  /**
   * Four vertices in strip order (bottom-left, bottom-right, top-left, top-right) cover clip space
   * from -1 to 1 with texture coordinates from 0 to 1, so the quad fills the framebuffer.
   */
  private void createQuad(FBObject o) {
    o.glBegin(GLES30.GL_TRIANGLE_STRIP);
    {
      o.glTexCoord2f(0.0f, 0.0f);
      o.glVertex3f(-1.0f, -1.0f, 0.001f);
      o.glTexCoord2f(1.0f, 0.0f);
      o.glVertex3f(1.0f, -1.0f, 0.001f);
      o.glTexCoord2f(0.0f, 1.0f);
      o.glVertex3f(-1.0f, 1.0f, 0.001f);
      o.glTexCoord2f(1.0f, 1.0f);
      o.glVertex3f(1.0f, 1.0f, 0.001f);
    }
    o.glEnd();
    o.compileElemArrays();
  }

  @Override
  public void render() {
    FBLog.i("VideoTexture", "render--------------------------------------");

    // The frame is latched under this object's lock, so code that synchronizes on the same
    // instance cannot run alongside it; updateTexImage also needs the GL context current on this
    // thread.
    synchronized (this) {

      if (surfaceTex != null) {
        surfaceTex.updateTexImage();
        frameCount++;
        FBLog.i("VideoTexture", "frameCount=" + Integer.toString(frameCount));
        frameAvailable = false;
      }
    }

    // The superclass render runs even when no video opened; only the copy below is skipped.
    super.render();
    if (mp == null)
      return;

    // Shader, framebuffer and quad are created on the first render that has a player, and reused
    // afterwards.
    if (oesShader == null) {
      oesShader = new FBShader("asset:oestex.glsl");
    }
    if (fb == null) {
      fb = new FBFrameBuffer(vidW, vidH);
    }

    if (screenQuad == null) {
      screenQuad = new FBObject();
      createQuad(screenQuad);
    }

    // copy the external video frame into this texture through the OES shader
    fb.enable();
    FBUtils.checkGlError("before setColor");
    // Attaches this texture's storage as the framebuffer's colour target, so the quad drawn next
    // writes the video frame into it.
    fb.setColorTex(getTex());
    FBUtils.checkGlError("before bindtexture");
    // The external texture is bound on the active unit as the source the OES shader samples.
    GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, vidTex);
    FBUtils.checkGlError("before shaderapply");
    oesShader.apply();

    // Rotation 0 and facing 1 are fixed; flipXY sends the current values of the shared array.
    oesShader.setParameter("rotation", 0.0f);
    oesShader.setParameter("facing", 1.0f);
    oesShader.setParameter("flipXY", m_flipXY[0], m_flipXY[1]);

    FBUtils.checkGlError("before render");
    screenQuad.drawElemArrays();
    FBUtils.checkGlError("before shaderremove");
    oesShader.remove();

    fb.disable();

  }

}
