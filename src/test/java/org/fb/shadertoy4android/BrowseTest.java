/*
 * Checks browsing from the user's side: Start and the sort menu items open a list dialog of
 * shaders with paging rows, search narrows it, and a failed or empty fetch leaves the earlier
 * screen as it was. Each test builds an App, which launches the activity and runs two frames, then
 * drives it through App's helpers and compares the rows with what ShaderApiServer answers for the
 * same paths. Lists come up asynchronously, so each step that should show a new list waits in
 * awaitList, given the previous list so that an old dialog is not taken for the new one.
 */
package org.fb.shadertoy4android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ShaderApiServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Assumes the row holds a TextView with that id; a row without one throws
	 * NullPointerException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsProgressThenHotShadersThatPage() throws Exception {
		App app = new App();
		// Start is the positive button of the alert shown at launch; the test expects it to list
		// shaders in the server's hot order.
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = app.awaitList(null);

		// The progress dialog is driven from FBGame's own thread, every 100 ms.
		List<Dialog> progress = new ArrayList<>();
		// Sleeping and running a frame sit in the update clause, so they run only after a try that
		// found nothing, at most 100 times; the base-context check keeps only progress dialogs
		// that belong to this activity.
		for (int i = 0; i < 100 && progress.isEmpty(); i++, Thread.sleep(10), app.frames(1))
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && ((ContextWrapper) d.getContext()).getBaseContext() == app.activity)
					progress.add(d);
		// The list is already on screen here, so any progress dialog that was found must be closed
		// by now.
		assertFalse(progress.isEmpty());
		for (Dialog d : progress)
			assertFalse(d.isShowing());

		// The server's hot list is the expected order; only its first nine ids are used below.
		JSONArray hot = App.api("/api/v1/shaders?sort=hot").getJSONArray("Results");
		List<View> rows = App.rows(list);
		// The first page is five shader rows plus Next >>, with no Prev row, so six rows in all.
		assertEquals(6, rows.size());
		assertEquals("Next >>", ((TextView) rows.get(5)).getText().toString());
		for (int i = 0; i < 5; i++) {
			JSONObject info = App.api("/api/v1/shaders/" + hot.getString(i)).getJSONObject("Shader").getJSONObject("info");
			assertEquals(hot.getString(i), text(rows.get(i), R.id.ShaderID));
			assertEquals(info.getString("name"), text(rows.get(i), R.id.ShaderName));
			assertEquals(info.getString("username"), text(rows.get(i), R.id.UserName));
			// Each preview is decoded to a 64 by 40 bitmap.
			Bitmap preview = ((BitmapDrawable) ((ImageView) rows.get(i).findViewById(R.id.ShaderPreview)).getDrawable()).getBitmap();
			assertEquals(64, preview.getWidth());
			assertEquals(40, preview.getHeight());
		}

		// Page two starts with << Prev and, as expected here, holds only the four hot ids 5 to 8.
		App.press(list, "Next >>");
		list = app.awaitList(list);
		assertEquals("<< Prev", ((TextView) App.rows(list).get(0)).getText().toString());
		assertEquals(Arrays.asList(hot.getString(5), hot.getString(6), hot.getString(7), hot.getString(8)), App.ids(list));

		// Prev goes back to the first page, again five shaders starting at hot id 0.
		App.press(list, "<< Prev");
		list = app.awaitList(list);
		assertEquals(hot.getString(0), App.ids(list).get(0));
		assertEquals(5, App.ids(list).size());
	}

	@Test
	public void menuSortsListTheirOrder() throws Exception {
		App app = new App();
		app.menu(R.id.browseshadersNewest);
		ListView list = app.awaitList(null);
		// Each sort item gives its own fixed order from the server's data, and each later
		// awaitList gets the list before it.
		assertEquals(Arrays.asList("BufEch", "VidPly", "KeyLit", "CubeSk", "CamFed"), App.ids(list));
		app.menu(R.id.browseshadersLove);
		list = app.awaitList(list);
		assertEquals(Arrays.asList("Plasma", "CubeSk", "Gradnt", "CamFed", "VidPly"), App.ids(list));
		app.menu(R.id.browseshadersPopular);
		assertEquals(Arrays.asList("Gradnt", "Plasma", "CubeSk", "CamFed", "BufEch"), App.ids(app.awaitList(list)));
	}

	/**
	 * Types word into the EditText that is the first child of the search alert's custom area and
	 * confirms; idling the main looper runs the work the click posted.
	 */
	private static void search(App app, String word) {
		app.menu(R.id.searchShaders);
		app.frames(2);
		AlertDialog dialog = App.dialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(word);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchListsOnlyMatchingShaders() throws Exception {
		App app = new App();
		search(app, "mouse");
		ListView list = app.awaitList(null);
		// Only Plasma and BufEch match mouse.
		assertEquals(Arrays.asList("Plasma", "BufEch"), App.ids(list));
		// A search with no match opens no new dialog: after 20 frames the last list dialog is
		// still the same object.
		search(app, "nowhere");
		app.frames(20);
		assertSame(list, App.list());
	}

	/** Runs steps while the stand-in server is stopped, then starts it again on its port. */
	private static void whileServerDown(Runnable steps) throws Exception {
		// The port is read before stopping so that the server made in finally listens at the
		// address the app calls.
		int port = java.net.URI.create(GlobalFinals.gf_shadertoyServer).getPort();
		ShaderApiServer.forApp.stop();
		try {
			steps.run();
		} finally {
			// Runs in finally so that later tests still reach a server when an assertion inside
			// steps fails.
			ShaderApiServer.forApp = new ShaderApiServer(port, ShaderApiServer.STORE);
		}
	}

	@Test
	public void serverDownShowsNoListAndNotTheLastOne() throws Exception {
		App app = new App();
		whileServerDown(() -> {
			// With no server, a sort choice shows no list dialog at all.
			app.menu(R.id.browseshadersNewest);
			app.frames(20);
			assertNull(App.list());
		});
		app.menu(R.id.browseshadersNewest);
		ListView list = app.awaitList(null);
		whileServerDown(() -> {
			// A search that cannot reach the server leaves the earlier list on screen rather than
			// closing or replacing it.
			search(app, "mouse");
			app.frames(20);
			assertSame(list, App.list());
		});
	}
}
