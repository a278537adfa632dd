package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.LinkedHashSet;

import org.fb.shadertoy4android.Shadertoy4AndroidActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host for a start by hand, not a test: starts the stand-in Shadertoy server (unless
 * -Dshadertoy.server names one), launches Shadertoy4AndroidActivity under Robolectric with the
 * stand-ins, runs its frames for app.seconds (default 3) and prints the text of the dialogs on
 * screen. -Dapp.press=A,B,… then taps, one after the other, what shows the text A, B, … (a
 * button or a list row in a dialog, else an item of the option menu) and prints the screen after
 * each. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		ShaderApiServer.startForApp();
		System.out.println("---- Shadertoy server: " + System.getProperty("shadertoy.server"));
		Activity activity = Robolectric.buildActivity(Shadertoy4AndroidActivity.class).setup().get();
		show();
		for (String text : System.getProperty("app.press", "").split(","))
			if (!text.isEmpty()) {
				System.out.println("---- tap: " + text);
				if (!tapDialog(text))
					tapMenu(activity, text);
				show();
			}
	}

	private static boolean tapDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && tap(d.getWindow().getDecorView(), text))
				return true;
		return false;
	}

	private static void tapMenu(Activity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (MenuItem item : menu.getVisibleItems())
			for (int i = 0; item.hasSubMenu() && i < item.getSubMenu().size(); i++)
				if (item.getSubMenu().getItem(i).getTitle().toString().equals(title))
					activity.onOptionsItemSelected(item.getSubMenu().getItem(i));
	}

	private static void show() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("app.seconds", 3)));
		for (Dialog d : new LinkedHashSet<>(ShadowDialog.getShownDialogs()))
			if (d.isShowing()) {
				System.out.println("---- on screen: " + shadowOf(d).getTitle());
				print(d.getWindow().getDecorView());
			}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	/** Taps the first view below v that shows text: a button, or the list row that holds it. */
	private static boolean tap(View v, String text) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (shows(row, text))
					return row instanceof TextView ? row.performClick()
							: list.performItemClick(row, i, list.getAdapter().getItemId(i));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text))
					return true;
		} else if (shows(v, text)) {
			return v.performClick();
		}
		return false;
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().equals(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
