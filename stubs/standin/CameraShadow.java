package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's cameras. Robolectric's ShadowCamera opens any camera with its own
 * parameters (preview sizes and all) but describes none that nobody added. This device has two:
 * camera 0 faces back, mounted at 90 degrees, and camera 1 faces front, mounted at 270.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {

	@Implementation
	protected static void getCameraInfo(int id, Camera.CameraInfo info) {
		info.facing = id == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = id == 1 ? 270 : 90;
	}
}
