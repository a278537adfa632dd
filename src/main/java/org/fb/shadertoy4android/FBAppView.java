/*
 * Feeds touch and key input from this GLSurfaceView into an FBRenderer. A down resets the tracked
 * position and its bounding box and sends press. Each move after the first extends the box and
 * sends press again. A lift sends release, first adding a click at the down position when the down
 * was recent and the box stayed small. MySetRenderer must run before any input, since every
 * handler uses the renderer without a null check.
 */
package org.fb.shadertoy4android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class FBAppView extends GLSurfaceView implements GlobalFinals {

	private double	lastDownTime = 0;
	private double	lastDownTime2 = 0;
	private double	lastUpTime = 0;
	private double	lastUpTime2 = 0;
	private double	lastZoomTime = 0;
	private double	lastMoveTime= 0;
	/**
	 * xold/yold is the latest tracked position, xdown/ydown where the last press began, and
	 * xmin..ymax the box of positions since that press, which tells a tap from a drag.
	 */
	private float	xold=0;
	private float	yold=0;
	private float	xdown=0;
	private float	ydown=0;
	private float	xmin=0;
	private float	xmax=0;
	private float	ymin=0;
	private float	ymax=0;

	private FBRenderer _renderer;

	public FBAppView(Context context) {
		super(context);
	}

	private int						adCounter = 0;
	private long					adTimer = 0;

	private void checkAd(){
	}

	// distance between the first two pointers
	private float					actDist;
	private boolean					motionAfterDown = false;

	/**
	 * Returns 0.1f rather than 0 when fewer than two pointers are down; pointers at (0,0) and
	 * (3,4) give 5.
	 */
	private float getDist(MotionEvent event) {
		if (event.getPointerCount() < 2) return 0.1f;
		return (float) Math.sqrt((event.getX(0) - event.getX(1))*(event.getX(0) - event.getX(1))+
				(event.getY(0) - event.getY(1))*(event.getY(0) - event.getY(1)));
	}

	private int actMode = NONE;
	public static final int NONE = 0;
	public static final int ROTATE = 1;
	public static final int ZOOM = 2;
	public static final int ENGLISH = 2;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				actMode = FBAppView.ROTATE;
				lastDownTime = FBUtils.time_s();

				FBLog.i("FBAppView","getPointerCount = " + event.getPointerCount());
				xdown=event.getX();
				ydown=event.getY();
				xold=xdown;
				yold=ydown;
				xmin = xold;
				ymin = yold;
				xmax = xold;
				ymax = yold;
				_renderer.press(xold, yold);

				motionAfterDown = false;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				lastUpTime = FBUtils.time_s();

				FBLog.i("FBAppView", "ACTION_UP");

				float x = event.getX();
				float y = event.getY();

				// a short tap without much movement counts as a click
				final float maxClickX = 15f;
				final float maxClickY = 15f;
				double clickIntervalMax = 1.;

				// True when the last down was under clickIntervalMax ago: a down at 10.0 and lift
				// at 10.4 give 0.4, which qualifies if the box is also under 15 each way.
				boolean doubleclick =
						lastDownTime >= lastDownTime2 &&
								FBUtils.time_s() - lastDownTime < clickIntervalMax;
				// the click is placed at the start position of the tap
				if (doubleclick && (xmax - xmin < maxClickX) && (ymax - ymin < maxClickY)) {
					_renderer.click(xdown, ydown);
				}
				// Release uses the last tracked position, which only ACTION_MOVE updates, not the
				// lift event's own coordinates.
				_renderer.release(xold, yold);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Once the first move after a press is recorded, each further move updates the
				// position, widens the tap box, refreshes actDist and sends press again.
				if (!(FBUtils.time_s() - lastDownTime < .0) && motionAfterDown) {
					xold = event.getX();
					yold = event.getY();

					if (xold > xmax) xmax = xold;
					if (yold > ymax) ymax = yold;
					if (xold < xmin) xmin = xold;
					if (yold < ymin) ymin = yold;
					actDist = getDist(event);
					_renderer.press(xold, yold);
					break;
				}
				// the first move after a press only records the position
				xold = event.getX();
				yold = event.getY();
				motionAfterDown = true;
				break;
			}
			// Unhandled actions such as cancel go to the default handler; handled ones return
			// true, which Android needs after ACTION_DOWN to keep delivering the gesture.
			default:
				return super.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
		if(!_renderer.keyPress(keyCode))
			return super.onKeyDown(keyCode, keyEvent);
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent){
		if(!_renderer.keyRelease(keyCode))
			return super.onKeyUp(keyCode, keyEvent);
		return true;
	}
/**
 * The GL version is passed on before GLSurfaceView.setRenderer, which may only be called once per
 * view and starts rendering.
 */
public void MySetRenderer(FBRenderer a_renderer, int glVersion){
	_renderer=a_renderer;
	_renderer.setGLVersion(glVersion);
	setRenderer(_renderer);
}
}
