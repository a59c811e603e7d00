/*
 * Wraps one android.hardware.Camera behind the CameraDevice interface and passes its preview,
 * picture and autofocus callbacks to the listener last given to the matching request. open() must
 * run first: it picks the profile from the parameter manager, then opens the first camera whose
 * facing matches. Each public request is synchronized and does nothing while the camera is closed,
 * except takePicture and autoFocus, which report failure to the callback at once. The camera
 * callback methods are not synchronized; they read the stored listener fields.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.miteksystems.renbedex.params.CameraParamMgr;
import com.miteksystems.renbedex.utils.Utils;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;

public class CameraController implements CameraDevice,
		Camera.PreviewCallback, Camera.PictureCallback,
		Camera.AutoFocusCallback {

	public static final String TAG = CameraLogSource.class.getName();
	public Camera camera;
	public PictureListener pictureListener;
	public PreviewFrameListener previewFrameListener;
	public AutoFocusListener autoFocusListener;
	public CameraHardwareChecker featureChecker;

	/**
	 * Stays -1 until open() succeeds with a matching camera.
	 */
	public int cameraId = -1;
	public CameraProfile profile;
	/**
	 * Set true only after Camera.open succeeds and cleared by release(). isOpen also requires a
	 * non-null camera.
	 */
	public volatile boolean opened = false;

	public CameraParamMgr paramMgr;

	public CameraController(Context context, CameraParamMgr paramMgr) {
		this.paramMgr = paramMgr;
		this.featureChecker = new CameraHardwareChecker(context);
	}

	/**
	 * Take a picture. The JPEG data is passed to the given listener
	 */
	@Override
	public synchronized void takePicture(PictureListener callback) {
		if (isOpen()) {
			this.pictureListener = callback;
			// Only the JPEG callback is passed, with shutter, raw and postview left null, so
			// onPictureTaken receives JPEG bytes.
			camera.takePicture(null, null, null, this);
		} else {
			// When the camera is closed, the listener receives null at once instead of image
			// bytes.
			callback.onPictureTaken(null);
		}
	}

	/**
	 * Stop drawing to a display
	 */
	public synchronized void stopPreview() {
		if (isOpen()) {
			camera.stopPreview();
		}
	}

	public synchronized boolean isOpen() {
		return (camera != null && opened);
	}

	/**
	 * Returns null both when the camera is closed and when reading the parameters throws a
	 * RuntimeException, so callers must check for null.
	 */
	public synchronized CameraCapabilities getParameters() {
		if (isOpen()) {
			try {
				return new CameraCapabilities(camera.getParameters());
			}catch (RuntimeException e){
				e.printStackTrace();
			}
		}else{
			return null;
		}
		return null;
	}

	public synchronized void autoFocus(AutoFocusListener callback) {
		if (isOpen()) {
			this.autoFocusListener = callback;
			camera.autoFocus(this);
		}else{
			callback.onAutoFocus(false);
		}

	}

	@Override
	public synchronized CameraProfile getProfile() {
		return profile;
	}

	@Override
	public synchronized void setPreviewCallback(final PreviewFrameListener callback) {
		if (isOpen()) {
			// A null listener detaches the camera callback but keeps the previous listener field.
			if (callback == null){
				camera.setPreviewCallback(null);
			}else{
				this.previewFrameListener = callback;
				camera.setPreviewCallback(this);
			}
		}
	}

	@Override
	public synchronized void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (isOpen()) {
			camera.setPreviewDisplay(holder);
		}
	}

	@Override
	public synchronized int getCameraId() {
		return cameraId;
	}

	@Override
	public synchronized void setParameters(CameraCapabilities params){
		if (isOpen()) {
			// Starts from the camera's current parameters, so settings not carried in
			// CameraCapabilities keep their values. Both the preview size and the picture size
			// must be non-null.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(params.getPreviewSize().getWidth(), params.getPreviewSize().getHeight());
			parameters.setPictureSize(params.getPictureSize().getWidth(), params.getPictureSize().getHeight());
			parameters.setPreviewFormat(params.getPreviewFormat());
			parameters.setPictureFormat(params.getPictureFormat());
			parameters.setJpegQuality(params.getJpegQuality());
			// A null mode, or the MIN_VALUE rotation, means unset and leaves the camera's own
			// value in place.
			if(params.getFlashMode() != null){
				parameters.setFlashMode(params.getFlashMode());
			}
			if(params.getFocusMode() != null){
				parameters.setFocusMode(params.getFocusMode());
			}
			if(params.getRotation() != Integer.MIN_VALUE){
				parameters.setRotation(params.getRotation());
			}
			@SuppressWarnings(value={"unchecked"})
			Iterator<String> iter = params.getExtraParams().keys();
			while(iter.hasNext()){
				String key = iter.next();
				try {
					// Each extra is written as an int. A key whose value can't be read as an int
					// is printed and skipped.
					parameters.set(key, params.getExtraParams().getInt(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Nothing reaches the camera until this call, and Android throws a RuntimeException
			// here for values the camera rejects.
			camera.setParameters(parameters);
		}
	}

	@Override
	public synchronized void open() throws Exception {

		// A second call while open returns at once and keeps the current profile and camera.
		if (opened) {
			return;
		}

		this.profile = paramMgr.getUseFrontCamera() == 0 ? new BackCameraProfile() : new FrontCameraProfile();

		if (!featureChecker.hasCameraHardware()) {
			throw new Exception("RenbeDex: Camera Hardware does not exist");
		}

		// Releases and clears any camera object still held, for example one kept after release(),
		// before searching again.
		if (camera != null) {
			camera.release();
			camera = null;
			opened = false;
		}

		int camId = 0;
		// Tries camera ids in order. The first id whose facing matches and that opens successfully
		// wins; one that throws is skipped, so a later camera with the same facing can still be
		// tried. Example: with id 0 facing back and id 1 facing front, the front profile opens id
		// 1.
		while (camId < Camera.getNumberOfCameras()) {
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(camId, camInfo);
			if (camInfo.facing == profile.getFacing()) {
				try {
					camera = Camera.open(camId);
					cameraId = camId;
					Utils.setCameraId(camId);
					opened = true;
					break;
				} catch (Exception e) {
					if (camera != null) {
						camera.release();
						camera = null;
						opened = false;
					}
				}
			}
			camId++;
		}

		// No matching camera opened, so the caller gets an exception and the object stays closed.
		if (camera == null) {
			throw new Exception("RenbeDex: Trouble starting native Camera");
		}
	}

	/**
	 * Start the camera preview.
	 */
	public synchronized void startPreview() {
		if (isOpen()) {
			camera.startPreview();
		}
	}

	/**
	 * Cancel any auto-focus operation that is in progress.
	 */
	public synchronized void cancelAutoFocus() {
		if (isOpen()) {
			camera.cancelAutoFocus();
		}
	}

	/**
	 * Set the clockwise rotation of the preview display in degrees.
	 */
	public synchronized void setDisplayOrientation(int degrees) {
		if (isOpen()) {
			camera.setDisplayOrientation(degrees);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Uses the listener stored by the most recent autoFocus call.
		autoFocusListener.onAutoFocus(success);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (camera != null) {
			// The parameter shadows the field; it is the camera that delivered the data.
			pictureListener.onPictureTaken(data);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (camera != null) {
			previewFrameListener.onPreviewFrame(data);
		}
	}

	public synchronized void release() {
		if(isOpen()){
			// Only the open flag is cleared. The camera field keeps the released object until the
			// next open().
			opened = false;
			camera.release();
		}
	}
}
