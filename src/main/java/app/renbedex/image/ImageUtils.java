package app.renbedex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * JPEG output of the cheque capture: the rotation of a captured frame, and the scaled, turned
 * JPEG built from a snapped picture or a camera preview frame.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * The degrees the captured image is turned by: 90 in portrait (the camera delivers landscape
     * frames), plus 180 for an upside-down frame on a device that rotates upside down.
     */
    public static int getJpegRotation(boolean frameUpsideDown, boolean portrait, boolean rotatesUpsideDown) {
        int rotation = portrait ? 90 : 0;
        if (frameUpsideDown && rotatesUpsideDown) {
            rotation += 180;
        }
        return rotation % 360;
    }

    /**
     * Decodes the JPEG, scales it so its longer side is at most imageDimensionMax, turns it by
     * rotation degrees and encodes it again at the given quality. Null when the data is no image.
     */
    public static byte[] processPicture(byte[] jpeg, int quality, int imageDimensionMax, int rotation) {
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        int longer = Math.max(source.getWidth(), source.getHeight());
        if (imageDimensionMax > 0 && longer > imageDimensionMax) {
            float scale = imageDimensionMax / (float) longer;
            matrix.postScale(scale, scale);
        }
        if (rotation % 360 != 0) {
            matrix.postRotate(rotation);
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (result != source) {
            result.recycle();
        }
        source.recycle();
        return out.toByteArray();
    }

    /**
     * Encodes an NV21 preview frame of width x height as JPEG, then scales and turns it as
     * processPicture does.
     */
    public static byte[] convertPreviewFrame(byte[] nv21, int width, int height, int quality, int imageDimensionMax, int rotation) {
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!image.compressToJpeg(new Rect(0, 0, width, height), 100, out)) {
            return null;
        }
        return processPicture(out.toByteArray(), quality, imageDimensionMax, rotation);
    }
}
