/*
 * Checks how opening a shader turns its JSON into a scene: one framebuffer per render pass, the
 * pass code saved to files and wrapped in a screen quad shader, a final quad that draws the image
 * pass, inputs bound by type, and uniforms that change every frame. It also checks that the
 * resolution menu rebuilds the scene at the screen size divided by 8, 4, 2 or 1.
 */
package org.fb.shadertoy4android;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShaderTest {

	private static FBObject quadChild(FBObject pass, int i) {
		// A pass's first child is its quad: the shader at index 0, then one child per channel.
		return pass.getChild(0).getChild(i);
	}

	@Test
	public void openingBuildsPassesFromJsonAndRendersThemEveryFrame() throws Exception {
		App app = new App();
		app.open("BufEch");
		FBObject scene = app.scene();
		FBFrameBuffer buffer = (FBFrameBuffer) scene.getChild(0), image = (FBFrameBuffer) scene.getChild(1);
		assertEquals("buffer_257", buffer.getName());
		assertEquals("image_37", image.getName());
		for (FBFrameBuffer fb : new FBFrameBuffer[] {buffer, image}) {
			// Both passes come out at half the screen size.
			assertEquals(FBMain.getInstance().getWidth() / 2, fb.getWidth());
			assertEquals(FBMain.getInstance().getHeight() / 2, fb.getHeight());
			assertTrue(((FBShader) quadChild(fb, 0)).ok());
			// Channel 0 of both passes refers to buffer_257, the buffer pass itself included.
			assertSame(buffer, ((FBReference) quadChild(fb, 1)).getReference());
		}

		String code = App.api("/api/v1/shaders/BufEch").getJSONObject("Shader").getJSONArray("renderpass")
				.getJSONObject(0).getString("code");
		// The first pass's code is saved unchanged, and the screen quad asset is copied with its
		// include name switched to that file, so loading it pulls the code in.
		assertEquals(code, FBUtils.loadFile2String("shadertoy_buffer_257.glsl"));
		String pass = FBUtils.loadFile2String("shadertoy_screenquad_buffer_257.glsl");
		assertEquals(FBUtils.loadAsset2String("shadertoy_screenquad.glsl").replace("shadertoy_effect.glsl", "shadertoy_buffer_257.glsl"), pass);
		assertTrue(FBUtils.loadShaderStr("shadertoy_screenquad_buffer_257.glsl").contains(code));

		FBObject finalQuad = scene.getChild(2);
		// The third child draws image_37 to the screen through scrreplace.glsl.
		assertEquals("asset:scrreplace.glsl", ((FBShader) finalQuad.getChild(0)).assetName);
		assertSame(image, ((FBReference) finalQuad.getChild(1)).getReference());

		FBShader shader = (FBShader) quadChild(image, 0);
		// iResolution holds the image size and 0.
		assertArrayEquals(new float[] {image.getWidth(), image.getHeight(), 0}, App.uniform(shader, "iResolution", 3), 0);
		// iFrame and iGlobalTime must both grow across two frames.
		float frame = App.uniform(shader, "iFrame", 1)[0], time = App.uniform(shader, "iGlobalTime", 1)[0];
		app.frames(2);
		assertTrue(App.uniform(shader, "iFrame", 1)[0] > frame);
		assertTrue(App.uniform(shader, "iGlobalTime", 1)[0] > time);
	}

	private static FBObject channel(App app, String id, int channel) throws Exception {
		// Opens the shader by message, without the browse dialogs; channel + 1 skips the shader
		// child.
		app.activity.pushMessage("createShaderToy " + id);
		app.frames(2);
		return quadChild(app.scene().getChild(0), channel + 1);
	}

	@Test
	public void inputsAreBoundByType() throws Exception {
		App app = new App();
		FBTexture tex = (FBTexture) channel(app, "TexFlp", 0);
		assertEquals("image_37_iChannel0_tex", tex.getName());
		// Texture inputs are saved to internal files, and square.png loads at 32 by 16.
		assertTrue(FBUtils.fileExistsInternal("square.png"));
		assertEquals(32, tex.getWidth());
		assertEquals(16, tex.getHeight());

		FBTexture cube = (FBTexture) channel(app, "CubeSk", 0);
		assertEquals("image_37_iChannel0_cubetex", cube.getName());
		for (int k = 0; k < 6; k++)
			assertTrue(FBUtils.fileExistsInternal("cube_" + k + ".png"));
		String pass = FBUtils.loadFile2String("shadertoy_screenquad_image_37.glsl");
		// A cube input changes the sampler type that the generated pass file declares.
		assertTrue(pass.contains("samplerCube iChannel0") && !pass.contains("sampler2D iChannel0"));

		FBTexture keys = (FBTexture) channel(app, "KeyLit", 0);
		assertSame(FBMain.getInstance().keyboardTex, keys.getTex());

		// OddIn's channel 1 becomes a dummy texture, 16 wide, named with the _dummy suffix.
		FBTexture dummy = (FBTexture) channel(app, "OddIn", 1);
		assertEquals("image_37_iChannel1_dummy", dummy.getName());
		assertEquals(16, dummy.getWidth());
	}

	@Test
	public void resolutionMenuRebuildsAtScreenSizeDivided() throws Exception {
		App app = new App();
		app.menu(R.id.ResNative8th);
		app.frames(2);
		// With no shader open, a resolution choice leaves no scene.
		assertNull(app.scene());

		app.open("Gradnt");
		int[][] menus = {{R.id.ResNative8th, 8}, {R.id.ResNative4th, 4}, {R.id.ResNativeHalf, 2}, {R.id.ResNativeFull, 1}};
		for (int[] m : menus) {
			FBObject before = app.scene();
			app.menu(m[0]);
			app.frames(2);
			FBFrameBuffer image = (FBFrameBuffer) app.scene().getChild(0);
			// Each choice builds a new scene object.
			assertNotSame(before, app.scene());
			assertEquals(FBMain.getInstance().getWidth() / m[1], image.getWidth());
			assertEquals(FBMain.getInstance().getHeight() / m[1], image.getHeight());
		}
	}
}
