/*
 * Checks the launch screen and teardown: a full-screen activity whose content holds an FBAppView,
 * a Start alert whose text from shadertoy.txt has links that can be tapped, and a pause that
 * finishes the activity and empties its content without a crash.
 */
package org.fb.shadertoy4android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.KeyEvent;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsFullScreenGLViewThenStartDialog() {
		App app = new App();
		assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(app.content().getChildAt(0) instanceof FBAppView);

		AlertDialog start = App.dialog();
		assertTrue(start.isShowing());
		assertEquals("Shadertoy for Android", App.title(start));
		TextView message = (TextView) ((ViewGroup) start.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(FBUtils.loadAsset2String("shadertoy.txt"), message.getText().toString());
		// At least one URLSpan together with LinkMovementMethod lets the links in the text be
		// tapped.
		assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length > 0);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals("Start", start.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void pausingFinishesAndReleasesWithoutCrash() {
		App app = new App();
		// Pausing finishes the activity and removes the GL view from the content group.
		app.controller.pause();
		assertTrue(app.activity.isFinishing());
		assertEquals(0, app.content().getChildCount());
		// Frames after the pause, then stop and destroy, must not throw.
		app.frames(5);
		app.controller.stop().destroy();
	}

	@Test
	public void keysAndPauseBeforeTheSurfaceDoNotCrash() {
		// Without visible() the view is never attached to a window, so GLThreadShadow never posts
		// the surface and the renderer gets no onSurfaceCreated before the keys and the pause
		// arrive.
		ActivityController<Shadertoy4AndroidActivity> c = Robolectric.buildActivity(Shadertoy4AndroidActivity.class).create().start().resume();
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		c.pause();
		assertTrue(c.get().isFinishing());
	}
}
