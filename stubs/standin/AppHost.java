package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.fb.shadertoy4android.Shadertoy4AndroidActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host for a start by hand, not a test: launches Shadertoy4AndroidActivity under
 * Robolectric with the stand-ins, runs its frames for app.seconds (default 3) and prints the text
 * of each dialog still on screen. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() {
		Robolectric.buildActivity(Shadertoy4AndroidActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("app.seconds", 3)));
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) {
				System.out.println("---- on screen: " + shadowOf(d).getTitle());
				print(d.getWindow().getDecorView());
			}
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
