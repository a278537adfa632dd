/*
 * Checks three mechanisms on their own after new App() sets up the app: nested shader includes
 * read from app files, references that resolve by name, and framebuffer front and back swapping.
 */
package org.fb.shadertoy4android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void includesNestAndReadAppFilesWhenNoAssetHasTheName() {
		new App();
		// Both files are saved to app storage, not assets, and outer.glsl includes inner.glsl.
		FBUtils.saveString2File("#include inner.glsl\nfloat outer;\n", "outer.glsl");
		FBUtils.saveString2File("float inner;\n", "inner.glsl");
		// Each include becomes a marker comment followed by that file's text, expanded
		// depth-first, ahead of the rest of the source.
		assertEquals("//...included below: #include outer.glsl\n//...included below: #include inner.glsl\nfloat inner;\nfloat outer;\nvoid main() {}\n",
				FBUtils.loadShaderStr(new java.io.ByteArrayInputStream("#include outer.glsl\nvoid main() {}".getBytes())));
	}

	@Test
	public void referenceResolvesByNameOnceTheTargetExists() {
		new App();
		FBObject root = new FBObject();
		FBReference ref = new FBReference("regex:^buffer_3$");
		root.addChild(ref, "ref");
		// On the first update no child matches the regex, so the reference is null.
		root.update();
		assertNull(ref.getReference());
		FBObject target = new FBObject();
		root.addChild(target, "buffer_3");
		root.update();
		assertSame(target, ref.getReference());
	}

	@Test
	public void framebufferSwapsFrontAndBackOnEachRenderUntilGivenOneTexture() throws Exception {
		new App();
		FBFrameBuffer fb = new FBFrameBuffer(8, 4);
		Object front = App.field(fb, "colorTexFront"), back = App.field(fb, "colorTexBack");
		// One render swaps the front and back textures.
		fb.render();
		assertSame(back, App.field(fb, "colorTexFront"));
		assertSame(front, App.field(fb, "colorTexBack"));
		Texture only = new Texture(8, 4);
		// With a single texture both slots hold it, so the swap on render changes nothing.
		fb.setColorTex(only);
		fb.render();
		assertSame(only, App.field(fb, "colorTexFront"));
		assertSame(only, App.field(fb, "colorTexBack"));
		FBFrameBuffer target = new FBFrameBuffer(8, 4);
		// Index 0 places the texture in the back slot.
		target.setColorTex(only, 0);
		assertSame(only, App.field(target, "colorTexBack"));
	}
}
