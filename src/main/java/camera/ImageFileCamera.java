/*
 * Implements CameraDevice over one still image read from an app asset or a drawable resource.
 * open() loads the image and keeps two things: raw frame bytes for preview callbacks, and a
 * screen-sized bitmap for drawing and for pictures. startPreview then repeats the same frame every
 * 500 ms on the main thread until stopPreview or release removes the posted work. Parameters are
 * built from the loaded image size. Focus cancelling, display orientation and setParameters do
 * nothing.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.miteksystems.renbedex.storage.CameraInfoCacher;

import imaging.AssetReader;
import imaging.FrameConverter;
import imaging.ImageCodec;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageFileCamera implements CameraDevice {

	public String assetName;
	public Bitmap bitmap;
	/**
	 * Frame bytes handed to every preview callback: FrameConverter output for bitmaps, or the file
	 * bytes as read for YUV assets.
	 */
	public byte[] rawData;
	public boolean frontFacing;
	/**
	 * Only the value 1 changes behavior: it rotates the loaded image by -90 degrees.
	 */
	public int orientation;
	/**
	 * Held weakly, so once the context is gone, loading fails and cache reset and screen scaling
	 * are skipped.
	 */
	public WeakReference contextRef;
	public SurfaceHolder surfaceHolder;
	public PreviewFrameListener previewFrameListener;
	public int sourceType;
	public int dataFormat;
	public int imageWidth;
	public int imageHeight;
	/**
	 * Bound to the main looper, so preview callbacks and surface drawing run on the main thread.
	 */
	public Handler handler;

	/**
	 * Set only by open(), from the result of loadAsset.
	 */
	public boolean opened;

	public ImageFileCamera(Context context, String assetName, int format, int type, boolean frontFacing, int orientation){
		this.assetName = assetName;
		this.dataFormat = format;
		this.sourceType = type;
		this.frontFacing = frontFacing;
		this.orientation = orientation;
		this.contextRef = new WeakReference(context);
		this.handler = new Handler(Looper.getMainLooper());
		// Clears the three calculated-size flags each time a device is built.
		resetCache();
	}

	public final void resetCache(){
		Context context = (Context)this.contextRef.get();
		if(context == null)
			return;
		// Passes 1 for a rear-facing source and 0 for a front-facing one. release() clears the
		// flags again.
		CameraInfoCacher cache = new CameraInfoCacher(context.getApplicationContext(), !frontFacing ? 1 :0);
		cache.setPreviewSizeCalculated(false);
		cache.setPictureSizeCalculated(false);
		cache.setResolutionCalculated(false);
	}

	public final void setSourceBitmap(Bitmap bitmap){
		// In both branches, imageWidth and imageHeight end up as the dimensions of the frame
		// stored in rawData. Example: a 1920x1080 bitmap stores its own pixels, reports 1920x1080,
		// and is drawn rotated. A 1080x1920 bitmap stores rotated pixels, also reports 1920x1080,
		// and is drawn unrotated.
		if(1 == orientation) {
			if(bitmap.getWidth() > bitmap.getHeight()){
				this.rawData = FrameConverter.fromBitmap(bitmap);
				bitmap = rotateBitmap(bitmap);
			}else{
				Bitmap temp = rotateBitmap(bitmap);
				this.rawData = FrameConverter.fromBitmap(temp);
			}
			this.imageWidth = bitmap.getHeight();
			this.imageHeight = bitmap.getWidth();
		}else {
			this.imageWidth = bitmap.getWidth();
			this.imageHeight = bitmap.getHeight();
			this.rawData = FrameConverter.fromBitmap(bitmap);
		}

		// Stretches the drawn bitmap to the full display width and height without keeping its
		// aspect ratio.
		this.bitmap = scaleToScreen(bitmap);
	}

	public final byte[] yuvToJpeg(byte[] yuv, int width, int height) {

		// Treats the bytes as NV21 and compresses the whole frame at quality 100, so it can be
		// decoded into a Bitmap.
		YuvImage yuvimage = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		yuvimage.compressToJpeg(new Rect(0,0, width, height), 100, out);

		return out.toByteArray();

	}

	public final Bitmap rotateBitmap(Bitmap bitmap){
		Matrix matrix = new Matrix();
		// -90 turns the image counterclockwise, so the result swaps width and height.
		matrix.postRotate(-90);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	public final Bitmap scaleToScreen(Bitmap bitmap){
		Context context = (Context)this.contextRef.get();
		if(context != null){
			return Bitmap.createScaledBitmap(bitmap, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels, true);
		}

		return bitmap;
	}

	/**
	 * Each size list holds only the loaded image size, so CameraCapabilities makes it current. The
	 * first focus mode, "auto", and the only flash mode, "torch", become current as well. Before a
	 * successful load, the size is 0x0.
	 */
	public final CameraCapabilities buildParameters(){
		List supportedPreviewSizes = new ArrayList();
		List supportedPictureSizes = new ArrayList();
		List supportedFocusModes = new ArrayList();
		List supportedFlashModes = new ArrayList();
		supportedPreviewSizes.add(new Size2(imageWidth, imageHeight));
		supportedPictureSizes.add(new Size2(imageWidth, imageHeight));
		supportedFocusModes.add("auto");
		supportedFocusModes.add("continuous-video");
		supportedFocusModes.add("continuous-picture");
		supportedFocusModes.add("fixed");
		supportedFocusModes.add("infinity");
		supportedFlashModes.add("torch");
		return new CameraCapabilities(supportedPreviewSizes, supportedPictureSizes, supportedFlashModes, supportedFocusModes);
	}

	public final int[] parseImageSize(String assetName) throws Exception {
		// The name must end in imgsize<width>x<height>.yuv; for example, "doc_imgsize1280x720.yuv"
		// gives {1280, 720}. Integer.valueOf throws for digit runs too large for an int.
		Pattern p = Pattern.compile(".*imgsize(\\d+)x(\\d+)\\.yuv");
		Matcher m = p.matcher(assetName);
		if(!m.matches()){
			throw new Exception("Your asset filename " + assetName + " doesn't include \"imgsize<width>x<height>\" at the end of the filename.");
		}

		return new int[]{Integer.valueOf(m.group(1)),Integer.valueOf(m.group(2))};
	}

	public void loadYuvData(byte[] rawData, int width, int height){
		byte[] data = yuvToJpeg(rawData, width, height);
		// rawData keeps the original YUV bytes for preview frames. The size fields stay unrotated
		// even when orientation is 1.
		bitmap = ImageCodec.decode(data);
		if(1 == orientation)
			bitmap = rotateBitmap(bitmap);
		this.imageWidth = width;
		this.imageHeight = height;
		bitmap = scaleToScreen(bitmap);
	}

	public boolean loadAsset(){
		Context context = (Context)this.contextRef.get();
		if(context != null){
			if(sourceType == 201) { // asset
				if (dataFormat == 101) { // YUV
					// The bytes are read before the name is checked, so a bad name still leaves
					// rawData set while open() reports failure.
					rawData = AssetReader.readBytes(context, assetName);
					int[] dim;
					try {
						 dim = parseImageSize(assetName);
					}catch (Exception e){
						// Shows the parse message to the user and returns false, which leaves the
						// device closed.
						Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						return false;
					}

					loadYuvData(rawData, dim[0], dim[1]);

					return true;
				} else if (dataFormat == 100) { // JPEG
					setSourceBitmap(AssetReader.readBitmap(context, assetName));
					return true;
				}
			}else if(sourceType == 200){ // drawable resource
				if(dataFormat == 100){ // JPEG
					// For a drawable source, assetName is the resource name, and a result of 0
					// means no such resource exists. Only format 100 is accepted here; any other
					// combination returns false.
					int resId = context.getResources().getIdentifier(assetName, "drawable", context.getPackageName());
					if(0 != resId){
						setSourceBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void takePicture(PictureListener callback) {
		// Returns the screen-scaled bitmap compressed at quality 50, not the full-size source. The
		// callback runs synchronously on the caller's thread.
		byte[] data = ImageCodec.compress(bitmap, 50);
		callback.onPictureTaken(data);
	}

	@Override
	public void stopPreview() {
		// Removing all callbacks and messages ends the self-reposting preview runnable.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean isOpen() {
		return opened;
	}

	@Override
	public CameraCapabilities getParameters() {
		return buildParameters();
	}

	@Override
	public void autoFocus(AutoFocusListener callback) {
		// There is nothing to focus, so success is reported at once.
		callback.onAutoFocus(true);
	}

	@Override
	public CameraProfile getProfile() {
		// A new profile object is created on each call.
		return frontFacing == true ? new FrontCameraProfile() : new BackCameraProfile();
	}

	@Override
	public void setPreviewCallback(PreviewFrameListener callback) {
		this.previewFrameListener = callback;
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder holder) {
		this.surfaceHolder = holder;
	}

	@Override
	public int getCameraId() {
		return 0;
	}

	@Override
	public void setParameters(CameraCapabilities params) {

	}

	@Override
	public void open(){
		opened = loadAsset();
	}

	@Override
	public void startPreview() {
		// Requires a successful open() and a listener set beforehand. Otherwise no frames are
		// posted, and a later setPreviewCallback does not start them.
		if(!opened || previewFrameListener == null)
			return;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// A NullPointerException in this block, for example when no surface holder is
					// set, is printed and the loop keeps running.
					previewFrameListener.onPreviewFrame(rawData);
					Canvas canvas = surfaceHolder.lockCanvas();
					// The canvas is unlocked only when it was obtained. The bitmap is drawn at 0,0
					// without scaling because it already matches the display size.
					if(canvas != null && bitmap != null) {
						canvas.drawBitmap(bitmap, 0, 0, null);
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}catch(NullPointerException e){
					e.printStackTrace();
				}

				// Reposts itself, so a frame arrives every 500 ms until the handler's callbacks
				// are removed.
				handler.postDelayed(this, 500);
			}
		}, 500);
	}

	@Override
	public void cancelAutoFocus() {

	}

	@Override
	public void setDisplayOrientation(int degrees) {

	}

	@Override
	public void release() {
		// The preview loop is removed before the bitmap is recycled, because the runnable draws
		// that bitmap.
		handler.removeCallbacksAndMessages(null);
		surfaceHolder = null;
		if(bitmap != null)
			bitmap.recycle();
		resetCache();
	}

}
