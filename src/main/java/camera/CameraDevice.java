package camera;

import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Implemented by CameraController, which wraps android.hardware.Camera, and ImageFileCamera, which
 * replays an image file.
 */
public interface CameraDevice {
	/**
	 * Take a picture. The JPEG data is passed to the given listener
	 *
	 * @param callback the {@link PictureListener} to notify when the picture is taken
	 */
	public void takePicture(PictureListener callback);

	/**
	 * Stop drawing to a display.
	 */
	public void stopPreview();

	/**
	 * Determine whether the Camera is open and not null
	 *
	 * @return true if the camera is open
	 */
	public boolean isOpen();

	/**
	 * get the current parameters associated with current camera
	 *
	 * @return {@link CameraCapabilities} object representing the current parameters
	 */
	public CameraCapabilities getParameters();

	/**
	 * The listener always gets a result: CameraController reports false when closed,
	 * ImageFileCamera always reports true.
	 */
	public void autoFocus(AutoFocusListener callback);

	/**
	 * CameraController returns null until open has run.
	 */
	public CameraProfile getProfile();

	/**
	 * Frames arrive as raw byte arrays; CameraController treats null as detaching the frame
	 * callback.
	 */
	public void setPreviewCallback(PreviewFrameListener callback);

	public void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException;

	/**
	 * Get the current camera id. See {@link android.hardware.Camera.getNumberOfCameras()} to determine the number of
	 * cameras and {@link android.hardware.Camera.CameraInfo()} for information about each camera
	 *
	 * @return current CameraID
	 */
	public int getCameraId();

	/**
	 * Set the current camera parameters
	 *
	 * @param params A {@link CameraCapabilities} object to set
	 */
	public void setParameters(CameraCapabilities params);

	/**
	 * Open the camera
	 *
	 * @throws Exception if the camera cannot be opened
	 */
	public void open() throws Exception;

	/**
	 * Start the camera preview
	 */
	public void startPreview();

	/**
	 * Cancel any auto-focus operation that is in progress
	 */
	public void cancelAutoFocus();

	/**
	 * Set the rotation of the preview display
	 *
	 * @param degrees the rotation in degrees
	 */
	public void setDisplayOrientation(int degrees);

	/**
	 * Release the camera
	 */
	public void release();
}
