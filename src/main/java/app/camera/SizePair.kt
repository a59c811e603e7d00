package app.camera

import android.hardware.Camera
import com.google.android.gms.common.images.Size

/**
 * Wraps two sizes of [Size]; one for the size of camera preview and the other one for a still
 * image captured by the camera (or `null` if no picture size was given).
 */
class SizePair(previewSize: Camera.Size, pictureSize: Camera.Size?) {
    val previewSize = Size(previewSize.width, previewSize.height)
    /**
     * Stays null when no picture size was given; the camera's picture size is then left unchanged.
     */
    val pictureSize = pictureSize?.let { Size(it.width, it.height) }
}
