/*
 * Checks input reaching the shader scene: a drag moves the iMouse uniform, short touches on the
 * right or left half change effectIndex, and key events write bytes of FBMain's keyboard buffer.
 */
package org.fb.shadertoy4android;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and metaState is 0; recycle returns the event to
		// the pool after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void iMouseFollowsTheFingerAndShortTapClicks() throws Exception {
		App app = new App();
		app.open("Plasma");
		View view = app.content().getChildAt(0);
		FBFrameBuffer image = (FBFrameBuffer) app.scene().getChild(0);
		FBShader shader = (FBShader) image.getChild(0).getChild(0);
		float w = FBMain.getInstance().getWidth(), h = FBMain.getInstance().getHeight();

		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		touch(view, MotionEvent.ACTION_MOVE, 110, 210);
		touch(view, MotionEvent.ACTION_MOVE, 140, 260);
		app.frames(2);
		// The screen point is scaled to the image framebuffer with y flipped upward: on a 1000 by
		// 2000 screen with a 500 by 1000 image, (140, 260) gives (70, 870).
		float x = image.getWidth() * 140 / w, y = image.getHeight() * (h - 260) / h;
		// All four components equal the last point, xy and zw alike.
		assertArrayEquals(new float[] {x, y, x, y}, App.uniform(shader, "iMouse", 4), 0.001f);
		touch(view, MotionEvent.ACTION_UP, 140, 260);
		// This drag moved 40 by 60 pixels and leaves effectIndex at 0.
		assertEquals(0, App.field(app.game(), "effectIndex"));

		// A short touch at three quarters of the width, moving about 10 pixels, sets effectIndex
		// to 1.
		touch(view, MotionEvent.ACTION_DOWN, w * 0.75f, h / 2);
		touch(view, MotionEvent.ACTION_MOVE, w * 0.75f + 5, h / 2);
		touch(view, MotionEvent.ACTION_MOVE, w * 0.75f + 10, h / 2 + 10);
		touch(view, MotionEvent.ACTION_UP, w * 0.75f + 10, h / 2 + 10);
		assertEquals(1, App.field(app.game(), "effectIndex"));
		// One at a quarter of the width sets it back to 0.
		touch(view, MotionEvent.ACTION_DOWN, w * 0.25f, h / 2);
		touch(view, MotionEvent.ACTION_UP, w * 0.25f, h / 2);
		assertEquals(0, App.field(app.game(), "effectIndex"));
	}

	@Test
	public void keysSetTheKeyboardTextureBytes() throws Exception {
		App app = new App();
		app.open("KeyLit");
		ByteBuffer keys = (ByteBuffer) App.field(FBMain.getInstance(), "keyboardBB");
		int a = KeyEvent.KEYCODE_A;

		// Key down writes 0xFF at the key code and at the same code 256 and 512 bytes further on.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, a));
		assertEquals((byte) 0xFF, keys.get(a));
		assertEquals((byte) 0xFF, keys.get(a + 256));
		assertEquals((byte) 0xFF, keys.get(a + 512));
		assertTrue(FBMain.getInstance().getKeyPress(a));
		// Release clears the first two bytes but keeps the third at 0xFF; it clears only after a
		// second press and release, so it flips on each press.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, a));
		assertEquals(0, keys.get(a));
		assertEquals(0, keys.get(a + 256));
		assertEquals((byte) 0xFF, keys.get(a + 512));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, a));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, a));
		assertEquals(0, keys.get(a + 512));
		assertFalse(FBMain.getInstance().getKeyPress(a));

		FBTexture channel = (FBTexture) app.scene().getChild(0).getChild(0).getChild(1);
		// The KeyLit channel uses FBMain's keyboardTex object itself.
		assertSame(FBMain.getInstance().keyboardTex, channel.getTex());
	}
}
