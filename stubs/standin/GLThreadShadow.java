package standin;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL thread, which Robolectric never runs. It takes the renderer
 * and, on the main looper, hands it the surface once the view is attached, then a frame about
 * every 16 ms until the view is detached. There is no GL context: the renderer gets a null GL10,
 * and the frames run as a test idles the main looper.
 */
@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowGLSurfaceView {
	public static final int FRAME_MS = 16;

	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable frame = new Runnable() {
		public void run() {
			renderer.onDrawFrame(null);
			handler.postDelayed(this, FRAME_MS);
		}
	};

	private final Runnable surface = new Runnable() {
		public void run() {
			int w = view.getWidth(), h = view.getHeight();
			if (w == 0 || h == 0) {
				w = view.getResources().getDisplayMetrics().widthPixels;
				h = view.getResources().getDisplayMetrics().heightPixels;
			}
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, w, h);
			handler.post(frame);
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r) {
		renderer = r;
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
				handler.post(surface);
			}

			public void onViewDetachedFromWindow(View v) {
				handler.removeCallbacks(surface);
				handler.removeCallbacks(frame);
			}
		});
	}
}
