/*
 * Fixed default settings for a front-facing camera: no exposure compensation, a 640x480 preview
 * and a 1280x720 picture, plus the facing constant that CameraController.open matches against each
 * camera's reported facing.
 */
package camera;

import android.hardware.Camera;

/**
 * @exclude
 * Default set of Front-Facing Camera Settings
 */
public class FrontCameraProfile implements CameraProfile {

	@Override
	public float getExposureCompensation() {
		return 0.f;
	}

	@Override
	public Size2 getDefaultPreviewSize() {
		return new Size2(640, 480);
	}

	@Override
	public Size2 getDefaultPictureSize() {
		return new Size2(1280, 720);
	}

	@Override
	public int getFacing() {
		return Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	@Override
	public boolean isRearFacing() {
		return false;
	}

	@Override
	public boolean isFrontFacing() {
		return true;
	}
}
