package org.fb.shadertoy4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GLThreadShadow;

/** Drives the app as its user does: launch, frames, the menu, and the dialogs on screen. */
class App {
	final ActivityController<Shadertoy4AndroidActivity> controller;
	final Shadertoy4AndroidActivity activity;

	App() {
		controller = Robolectric.buildActivity(Shadertoy4AndroidActivity.class).setup();
		activity = controller.get();
		frames(2);
	}

	void frames(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * GLThreadShadow.FRAME_MS));
	}

	void menu(int id) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
		frames(2);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** The texts of the visible TextViews (buttons too) below v, in order. */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	FBGame game() {
		return (FBGame) FBMain.getInstance().getObjByName("game");
	}
}
