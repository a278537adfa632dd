/*
 * Checks that camera and video inputs become channel textures filled through an OES copy: CamFed
 * opens a camera that the menu can switch, VidPly a looping MediaPlayer on a server URL, and
 * previews get plain textures in their place.
 */
package org.fb.shadertoy4android;

import static org.junit.Assert.*;

import android.hardware.Camera;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CameraVideoTest {

	private static FBTexture channel0(App app) throws Exception {
		// Channel 0 of the first pass: pass, then its quad at child 0, then child 1, since child 0
		// of the quad is the shader.
		return (FBTexture) app.scene().getChild(0).getChild(0).getChild(1);
	}

	/** The copy's framebuffer draws into the channel's own texture, through oestex.glsl. */
	private static void assertCopiesInto(FBTexture tex) throws Exception {
		// fb is the copy's framebuffer; its front colour texture must be the very object that the
		// channel hands out through getTex.
		assertSame(tex.getTex(), App.field(App.field(tex, "fb"), "colorTexFront"));
		assertEquals("asset:oestex.glsl", ((FBShader) App.field(tex, "oesShader")).assetName);
	}

	@Test
	public void webcamOpensFrontCameraAndMenuSwitchesIt() throws Exception {
		App app = new App();
		app.open("CamFed");
		CamTexture cam = (CamTexture) channel0(app);
		Camera front = (Camera) App.field(cam, "cam");
		// CameraShadow describes camera 1 as front-facing, so an opened id of 1 means the front
		// camera was chosen.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((ShadowCamera) Shadow.extract(front)).isPreviewing());
		Camera.Size size = front.getParameters().getPreviewSize();
		assertEquals(size.width, App.field(cam, "camW"));
		assertEquals(size.height, App.field(cam, "camH"));
		// The texture reports the preview size with width and height swapped, while camW and camH
		// keep the camera's order.
		assertEquals(size.height, cam.getWidth());
		assertEquals(size.width, cam.getHeight());
		assertCopiesInto(cam);
		FBShader oes = (FBShader) App.field(cam, "oesShader");
		// facing is 0 for the front camera and 1 after the switch to the back one.
		assertEquals(0f, App.uniform(oes, "facing", 1)[0], 0);

		app.menu(R.id.camback);
		app.frames(2);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The switch releases the earlier Camera object and opens camera 0.
		assertTrue(((ShadowCamera) Shadow.extract(front)).isReleased());
		assertEquals(1f, App.uniform(oes, "facing", 1)[0], 0);

		app.menu(R.id.camfront);
		app.frames(2);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void videoPlaysItsUrlSizedAsTheVideo() throws Exception {
		App app = new App();
		app.open("VidPly");
		VideoTexture vid = (VideoTexture) channel0(app);
		MediaPlayer mp = (MediaPlayer) App.field(vid, "mp");
		assertTrue(mp.isPlaying());
		assertTrue(mp.isLooping());
		assertEquals(DataSource.toDataSource(app.activity, android.net.Uri.parse(GlobalFinals.gf_shadertoyServer + "/media/a/clip.y4m")),
				((ShadowMediaPlayer) Shadow.extract(mp)).getDataSource());
		// The texture takes the video's own size, 32 by 24.
		assertEquals(32, vid.getWidth());
		assertEquals(24, vid.getHeight());
		assertCopiesInto(vid);
		assertArrayEquals(new float[] {0, 1}, App.uniform((FBShader) App.field(vid, "oesShader"), "flipXY", 2), 0);
	}

	@Test
	public void videoThatCannotBeOpenedLeavesTheChannelBlank() throws Exception {
		// new App() still sets up the app; the VideoTexture is built directly on a path the server
		// has no file for.
		new App();
		VideoTexture vid = new VideoTexture(GlobalFinals.gf_shadertoyServer + "/media/a/none.y4m");
		vid.render();
		// Rendering a video that cannot be opened makes no copy framebuffer, and the width is 640
		// rather than a video size.
		assertNull(App.field(vid, "fb"));
		assertEquals(640, vid.getWidth());
		vid.release();
	}

	@Test
	public void previewsShowPlaceholdersInsteadOfCameraAndVideo() throws Exception {
		App app = new App();
		for (String id : new String[] {"CamFed", "VidPly"}) {
			FBObject scene = new FBObject();
			// The last argument true builds a preview scene at 64 by 40; the two one-element
			// arrays are passed but not checked.
			app.game().createShadertoyScene(id, 64, 40, scene, new String[1], new String[1], true);
			FBTexture tex = (FBTexture) scene.getChild(0).getChild(0).getChild(1);
			// An exact class check: a CamTexture or VideoTexture would fail it.
			assertEquals(FBTexture.class, tex.getClass());
			assertEquals(64, tex.getWidth());
			assertEquals(40, tex.getHeight());
		}
	}
}
