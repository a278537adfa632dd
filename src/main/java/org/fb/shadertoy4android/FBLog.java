/*
 * Writes logcat messages through android.util.Log in chunks of at most 1000 characters.
 */
package org.fb.shadertoy4android;

import android.util.Log;

class FBLog implements GlobalFinals {

	static void e(String lbl, String err) {
		eL(lbl, err);
	}

	static void i(String lbl, String err) {
		iL(lbl, err);
	}

	static void eL(String lbl, String err) {
		final int maxLogSize = 1000;
		// A 2500-character message logs as 0-1000, 1000-2000 and 2000-2500; an empty one logs
		// nothing.
		for(int i = 0; i < err.length(); i += maxLogSize) {
			int end = Math.min(i + maxLogSize, err.length());
			Log.e(lbl, err.substring(i, end));
		}
	}

	static void iL(String lbl, String err) {
		final int maxLogSize = 1000;
		for(int i = 0; i < err.length(); i += maxLogSize) {
			int end = Math.min(i + maxLogSize, err.length());
			Log.i(lbl, err.substring(i, end));
		}
	}
}
