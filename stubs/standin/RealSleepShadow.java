package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for SystemClock.sleep: Robolectric's paused clock turns a sleep into a jump of fake
 * time, so a thread that sleeps in a loop would flood the main looper. This one sleeps for real;
 * the rest of the paused clock stays as it is.
 */
@Implements(SystemClock.class)
public class RealSleepShadow extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
