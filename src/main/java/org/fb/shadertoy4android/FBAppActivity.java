/*
 * Hosts a full-screen FBAppView driven by an FBRenderer, keeps the screen on, and turns menu
 * choices into text commands. onCreate requests an OpenGL ES 2 context when detectOpenGLES20
 * returns true, and otherwise hands the renderer to the view with version 1. Menu commands go onto
 * a concurrent queue that popMessage drains one at a time. Key events reach the view first and the
 * Activity only if the view declines them.
 */
package org.fb.shadertoy4android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FBAppActivity extends Activity implements GlobalFinals {

	private FBAppView _view;
	private FBRenderer renderer;
	private LinearLayout _viewGroup;
	private PowerManager.WakeLock wl;
	private ConcurrentLinkedQueue<String> messages; // pushed on the UI thread, popped on the GL thread

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		_viewGroup = new LinearLayout(this);

		_view = new FBAppView(this);
		// Both branches build the same renderer; only the context version and the number passed to
		// MySetRenderer differ.
		if (detectOpenGLES20()) {
			_view.setEGLContextClientVersion(2);
			renderer = new FBRenderer(this);
			_view.MySetRenderer(renderer, 2);
		} else {
			renderer = new FBRenderer(this);
			_view.MySetRenderer(renderer, 1);
		}

		setContentView(_viewGroup);
		_viewGroup.addView(_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		messages = new ConcurrentLinkedQueue<>();
	}

	@Override
	public void onPause() {
        // Pausing finishes the activity, then removes the view and releases the renderer before
        // the superclass call.
        finish();
		if (wl != null) wl.release();
		_viewGroup.removeView(_view);
		renderer.myRelease();
        super.onPause();
    }

	@Override
	public void onDestroy() {
		_viewGroup.removeView(_view);
		renderer.myRelease();
		super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.optionsmenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.camfront:
				pushMessage("camfront");
	            return true;
	        case R.id.camback:
				pushMessage("camback");
				return true;
			case R.id.browseshadersNewest:
				pushMessage("browseshaders newest 0");
				return true;
			case R.id.browseshadersLove:
				pushMessage("browseshaders love 0");
				return true;
			case R.id.browseshadersHot:
				pushMessage("browseshaders hot 0");
				return true;
			case R.id.browseshadersPopular:
				pushMessage("browseshaders popular 0");
				return true;
			default:
				// Any other item sends its resource entry name as the command, so new menu entries
				// need no case here.
				String name=getResources().getResourceEntryName(item.getItemId());
				pushMessage(name);
				return true;
	    }
	}

	public String popMessage() {
		// Returns null when no command is queued.
		return messages.poll();
	}
	public void pushMessage(String msg) {
		messages.offer(msg);
	}
	private boolean detectOpenGLES20() {
		ActivityManager am =
		  (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0. A
		// build fingerprint starting with "generic" also passes.
		return (info.reqGlEsVersion >= 0x20000
		  || Build.FINGERPRINT.startsWith("generic"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// The superclass sees the key only when the view returns false.
		return _view.onKeyDown(keyCode, e) || super.onKeyDown(keyCode, e);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		return _view.onKeyUp(keyCode, e) || super.onKeyUp(keyCode, e);
	}
}
