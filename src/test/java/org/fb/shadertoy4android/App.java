package org.fb.shadertoy4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.GLThreadShadow;
import standin.ShaderApiServer;

/** Drives the app as its user does: launch, frames, the menu, and the dialogs on screen. */
class App {
	final ActivityController<Shadertoy4AndroidActivity> controller;
	final Shadertoy4AndroidActivity activity;

	static {
		try {
			ShaderApiServer.startForApp();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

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
	}

	/** Runs frames until a list dialog other than that of previous shows, and returns its list. */
	ListView awaitList(ListView previous) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			frames(1);
			if (list() != previous)
				return list();
			Thread.sleep(10);
		}
		return null;
	}

	/** The list of the last list dialog on screen, or null. */
	static ListView list() {
		ListView list = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View custom = d.findViewById(android.R.id.custom);
			if (d.isShowing() && custom != null && ((ViewGroup) custom).getChildAt(0) instanceof ListView)
				list = (ListView) ((ViewGroup) custom).getChildAt(0);
		}
		return list;
	}

	/** Each row of the list as its adapter builds it: Prev, the shaders, Next. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/** The ids of the shaders that the list shows, in order. */
	static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<>();
		for (View row : rows(list))
			if (row.findViewById(R.id.ShaderID) != null)
				ids.add(((TextView) row.findViewById(R.id.ShaderID)).getText().toString());
		return ids;
	}

	static void press(ListView list, String button) {
		for (View row : rows(list))
			if (row instanceof Button && ((Button) row).getText().toString().equals(button))
				row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the stand-in server answers for path. */
	static JSONObject api(String path) throws Exception {
		try (InputStream in = new URL(GlobalFinals.gf_shadertoyServer + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Opens the shader id as its user does: Start, Next until it is listed, a tap on its row. */
	void open(String id) throws InterruptedException {
		App.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = awaitList(null);
		while (!ids(list).contains(id)) {
			press(list, "Next >>");
			list = awaitList(list);
		}
		List<String> ids = ids(list);
		int position = list.getHeaderViewsCount() + ids.indexOf(id);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		frames(3);
	}

	/** The scene of the open shader. */
	FBObject scene() throws Exception {
		return (FBObject) field(game(), "stsc");
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The value that the shader's program holds for a uniform, as GL reports it. */
	static float[] uniform(FBShader shader, String name, int size) {
		int[] program = new int[1];
		shader.apply();
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0);
		shader.remove();
		float[] v = new float[size];
		GLES20.glGetUniformfv(program[0], GLES20.glGetUniformLocation(program[0], name), v, 0);
		return v;
	}

	/** The last alert on screen, progress dialogs aside. */
	static AlertDialog dialog() {
		AlertDialog alert = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				alert = (AlertDialog) d;
		return alert;
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** The group that FBAppActivity sets as its content, which holds the GL view. */
	ViewGroup content() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	FBGame game() {
		return (FBGame) FBMain.getInstance().getObjByName("game");
	}
}
