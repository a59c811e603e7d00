package camera;

/**
 * @exclude
 * Default settings for a front- or rear-facing camera.
 */
public interface CameraProfile {

	/**
	 * Default exposure compensation; the back and front profiles both return 0.
	 */
	public float getExposureCompensation();

	/**
	 * Returned as-is by chooseOptimalSize for preview requests, skipping the supported-size list.
	 */
	public Size2 getDefaultPreviewSize();

	/**
	 * Returned as-is by chooseOptimalSize for picture-callback requests.
	 */
	public Size2 getDefaultPictureSize();


	/**
	 * get the {@link Camera.CameraInfo} constant representing the front or rear facing camera
	 *
	 * @return The {@link Camera.CameraInfo} constant representing the front or rear facing camera
	 */
	public int getFacing();

	/**
	 * Utility method to determine if the camera is rear facing.
	 *
	 * @return true if this profile is for a rear facing camera
	 */
	public boolean isRearFacing();

	/**
	 * Utility method to determine if the camera profile is front-facing.
	 *
	 * @return true if this profile is for a front facing camera
	 */
	public boolean isFrontFacing();
}
