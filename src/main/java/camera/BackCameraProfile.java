/*
 * Fixed default settings for a rear-facing camera: no exposure compensation, a 1280x720 preview
 * and a 1920x1080 picture, plus the facing constant that CameraController.open matches against
 * each camera's reported facing.
 */
package camera;

import android.hardware.Camera;

/**
 * @exclude
 * Default set of Rear-Facing Camera Settings
 */
public class BackCameraProfile implements CameraProfile {

	@Override
	public float getExposureCompensation() {
		return 0.f;
	}

	@Override
	public Size2 getDefaultPreviewSize() {
		return new Size2(1280, 720);
	}

	@Override
	public Size2 getDefaultPictureSize() {
		return new Size2(1920, 1080);
	}

	@Override
	public int getFacing() {
		return Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	@Override
	public boolean isRearFacing() {
		return true;
	}

	@Override
	public boolean isFrontFacing() {
		return false;
	}
}
