package camera;

import android.content.Context;
import android.hardware.Camera;

import com.miteksystems.renbedex.params.CameraParamMgr;
import com.miteksystems.renbedex.utils.Utils;

import java.util.Iterator;
import java.util.List;

/**
 * @exclude
 */
public class CameraSetupHelper {

	/**
	 * Given the current rotation of the screen, what direction does it need to rotate
	 * in order to orient the device in the same way that gravity would?
	 * <p/>
	 * This function returns the number of degrees that the screen needs to rotate
	 * so that it will be in the same orientation that it would be if you were to hold your phone
	 * in portrait mode, and let it fall to the floor (or wherever gravity points).
	 * <p/>
	 * The value returned here is intended to be passed to android.hardware.Camera.setDisplayOrientation()
	 * Note: This method may return true orientation values of 0, 90, 180, 270
	 *
	 * @param context  The Application's Context
	 * @param cameraId The id of the camera which the display orientation will be gotten from
	 * @return The gravity orientation for the camera.
	 */
	public int getDisplayOrientation(Context context, int cameraId) {
		Camera.CameraInfo info =
				new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Ranges: 0 to 3, IN THIS CASE a multiple of 90
		int rotation = Utils.getDeviceRawOrientation(context);
		// A rotation outside 0 to 3 leaves degrees at 0.
		int degrees = 0;
		switch(rotation) {
			case 0:
				degrees = 0;
				break;
			case 1:
				degrees = 90;
				break;
			case 2:
				degrees = 180;
				break;
			case 3:
				degrees = 270;
				break;

		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: front sensor at 270 and screen at 90 give (270 + 90) % 360 = 0, still 0
			// after the mirror step; screen at 0 gives 270, then 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			// Adding 360 keeps the result non-negative; e.g. sensor 90 and screen 180 give (90 -
			// 180 + 360) % 360 = 270.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Finds the size closest in aspect ratio to the width and height proposed that has at least
	 * the minimum pixel count. Otherwise takes the largest size that fits within the width and height.
	 *
	 * @param desiredWidth  Width to match
	 * @param desiredHeight Height to match
	 * @param paramMgr      mParamMgr
	 * @param camera        The camera device
	 * @param sizes         List of Size objects to compare against
	 * @return Best matched Size for the device
	 */
	public Size2 chooseOptimalSize(int desiredWidth, int desiredHeight, CameraParamMgr paramMgr, CameraDevice camera, List sizes, boolean isPictureCallBack, boolean isPreview, CameraProfile profile) {

		// Picture-callback and preview requests return the profile default without looking at the
		// desired size or the list, even when sizes is null.
		if (isPictureCallBack) {
			return profile.getDefaultPictureSize();
		} else if (isPreview) {
			return profile.getDefaultPreviewSize();
		}

		Size2 bestFit = null;
		if (sizes == null || sizes.size() == 0) {
			return bestFit;
		}

		double desiredRatio = (double) desiredWidth / desiredHeight;

		Iterator i = sizes.iterator();

		// Starting at MAX_VALUE means the first size with at least MIN_PIXEL_DPI pixels is always
		// taken.
		double closestAspectRatio = Double.MAX_VALUE;
		// Go through all of the available sizes, and find the closest aspect ratio match
		// that meets the minimum pixel count.
		while (i.hasNext()) {
			Size2 size = (Size2) i.next();
			double checkedAspectRatio = (double) size.getWidth() / size.getHeight();
			// An exact ratio match always replaces the current pick, so the last exact match with
			// enough pixels wins; other sizes must be strictly closer to replace it.
			int checkedDpi = size.getWidth() * size.getHeight();

			// test if current aspect ratio is preferred over previous found aspect ratio
			// if so, and we meet our minimum pixel amount, record this size, and
			// keep searching for a better size.
			if ((desiredRatio == checkedAspectRatio && ((desiredRatio == closestAspectRatio && checkedDpi >= MIN_PIXEL_DPI) ||
					(desiredRatio != closestAspectRatio && checkedDpi >= MIN_PIXEL_DPI)) ||
					Math.abs(desiredRatio - checkedAspectRatio) < Math.abs(desiredRatio -
							closestAspectRatio)) && checkedDpi >= MIN_PIXEL_DPI) {

				// closer adjacent size; record the size, and the aspect ratio.
				bestFit = size;
				closestAspectRatio = checkedAspectRatio;
			}
		}

		// If no aspect ratio match has enough pixels, take the largest size that fits
		// within the desired dimensions.
		if (bestFit == null) {

			Iterator k = sizes.iterator();
			// Reached when the pass above picked nothing, e.g. every size is below MIN_PIXEL_DPI.
			// The first size fitting the box is taken; a later one replaces it only if it has more
			// pixels and is not inside it in both dimensions.
			int largestDpi = MIN_PIXEL_DPI;

			while (k.hasNext()) {
				Size2 size = (Size2) k.next();
				if (size.getWidth() <= desiredWidth && size.getHeight() <= desiredHeight) {

					int checkedDpi = size.getWidth() * size.getHeight();
					if (bestFit == null || (!(size.getWidth() <= bestFit.getWidth() && size.getHeight() <= bestFit.getHeight()) && checkedDpi > largestDpi)) {
						bestFit = size;
						largestDpi = checkedDpi;
					}
				}
			}
		}

		if (bestFit != null) {
			// too small for video mode: no size is chosen
			if (MIN_HEIGHT > bestFit.getHeight() && paramMgr.isCurrentModeVideo()) {
				return null;
			}
		} else {
			// if none is found and there was only one item, it must be the best option.
			if (sizes.size() == 1) {
				// Returned even when below the pixel minimum, outside the desired box, or too
				// short for video mode.
				return (Size2) sizes.get(0);
			}
		}

		return bestFit;
	}

	// Finds the size closest in width that is at least as wide as the target, at least
	// 0.5625 times the target width in height, and matches the target's aspect ratio
	// within the given tolerance. Falls back to findSizeByHeight otherwise.
	//
	// Will return NULL if no items are returned
	//
	public Size2 findClosestSize(List sizes, Size2 target, int cameraWidth, float tolerance) {
		if (sizes == null || target == null || target.getHeight() == 0)
			return null;

		// Relies on Size2.equals, so an exact width and height match returns the target itself.
		if (sizes.contains(target)) {
			return target;
		}

		double aspectRatio = (double) target.getWidth() / target.getHeight();
		Size2 bestFit = null;
		Size2 candidate;
		double widthDifference = Double.MAX_VALUE;
		double choiceWidthDifference;
		double candidateAspectRatio;
		// Minimum height per unit of target width: a target 1920 wide needs candidates at least
		// 1080 high.
		double cameraAspectRatio = .5625;
		int widthSize = target.getWidth();

		for (Object size : sizes) {
			candidate = (Size2) size;
			choiceWidthDifference = Math.abs(candidate.getWidth() - widthSize);
			candidateAspectRatio = (double) candidate.getWidth() / candidate.getHeight();

			// Using <= lets a later candidate with the same width distance replace an earlier one.
			if (choiceWidthDifference <= widthDifference &&
					candidate.getWidth() >= widthSize &&
					candidate.getHeight() >= widthSize * cameraAspectRatio &&
					Math.abs(candidateAspectRatio - aspectRatio) <= tolerance) {
				bestFit = candidate;
				widthDifference = choiceWidthDifference;
			}
		}
		if (bestFit == null) {
			// Retries with cameraWidth, not the target width, and with no aspect-ratio tolerance.
			bestFit = findSizeByHeight(sizes, cameraWidth);
		}

		return bestFit;
	}

	// Finds the size closest in width that is at least the given width and at least
	// 0.5625 times that width in height. Will return NULL if no items are returned.
	public Size2 findSizeByHeight(List sizes, int width) {
		if (sizes == null)
			return null;

		Size2 bestFit = null;
		Size2 candidate;
		double heightDifference = Double.MAX_VALUE;
		double choiceHeightDifference;
		double aspectRatio = .5625;

		Iterator i = sizes.iterator();
		while (i.hasNext()) {
			candidate = (Size2) i.next();
			// Compares widths, not heights: picks the narrowest size at least width wide and at
			// least 0.5625 times width high; ties go to the later one.
			choiceHeightDifference = Math.abs(candidate.getWidth() - width);
			if (choiceHeightDifference <= heightDifference &&
					candidate.getWidth() >= width &&
					candidate.getHeight() >= width * aspectRatio) {
				bestFit = candidate;
				heightDifference = choiceHeightDifference;
			}
		}

		return bestFit;
	}

	public void applyDisplayOrientation(Context context, CameraDevice device, int cameraId) {
		device.setDisplayOrientation(getDisplayOrientation(context, cameraId));
	}

	// Minimum height of a chosen size in video mode.
	private static final int MIN_HEIGHT = 600;

	// Minimum pixel count (640 x 480) for a size to be chosen by aspect ratio.
	private static final int MIN_PIXEL_DPI = 307200;
}
