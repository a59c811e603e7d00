package app.camera

import android.hardware.Camera
import kotlin.math.abs
import utils.MessageUtils

object CameraPreviewMatcher {
    // A list of preview size and corresponding picture size with matching aspect ratios. If there is
    // no preview sizes have the corresponding same-aspect-ratio picture sizes, report all the
    // preview sizes.
    fun matchPreviewSizes(camera: Camera): List<SizePair> {
        val cameraParameters = camera.parameters
        val validPreviewSizes = cameraParameters.supportedPreviewSizes
        val validPictureSizes = cameraParameters.supportedPictureSizes

        // First, let's find the preview sizes whose aspect ratio matches a corresponding picture size.
        val previewToPictureSizes = ArrayList<SizePair>()
        // Each preview size is paired with at most one picture size, the first in the supported
        // list whose ratio matches, so list order decides which picture size wins.
        for (previewSize in validPreviewSizes) {
            val previewAspectRatio = previewSize.width.toFloat() / previewSize.height
            for (pictureSize in validPictureSizes) {
                val pictureAspectRatio = pictureSize.width.toFloat() / pictureSize.height
                // Ratios within 0.01 count as equal; for example 1920x1080 gives 1.7778 and
                // 1280x720 gives 1.7778, so they pair, while 4:3 at 1.3333 does not.
                if (abs(previewAspectRatio - pictureAspectRatio) < 0.01f) {
                    previewToPictureSizes.add(SizePair(previewSize, pictureSize))
                    break
                }
            }
        }

        // If there is no preview size whose aspect ratio matches a corresponding picture size, we add
        // it without its picture size coounterpart.
        if (previewToPictureSizes.isEmpty()) {
            MessageUtils.logWarning(
                "No preview sizes have a corresponding same-aspect-ratio picture size."
            )
            // Fallback pairs every preview size with a null picture size, so callers must handle a
            // null picture size.
            for (previewSize in validPreviewSizes) {
                previewToPictureSizes.add(SizePair(previewSize, null))
            }
        }

        return previewToPictureSizes
    }
}
