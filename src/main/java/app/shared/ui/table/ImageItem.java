/*
 * Request callback that holds the result of loading one image, identified by its key. matches
 * compares a candidate object with the key, setBitmap stores the bitmap and error, and dismiss
 * recycles the bitmap. The copy constructor shares the same Bitmap object, so recycling through
 * one copy affects the other.
 */
package app.shared.ui.table;

import android.graphics.Bitmap;

import app.requests.RequestCallback;
import text.CoreUtils;

public class ImageItem implements RequestCallback {

    public final String key;
     /**
     * loaded image
     */
    public Bitmap bitmap;
     /**
     * loading error
     */
    public String error;


    public ImageItem(final String key) {
        this.key = key;
    }

    @Override
    public void dismiss() {
        if (bitmap != null) {
            // The field still holds the reference after recycling, so getBitmap returns the
            // recycled bitmap.
            bitmap.recycle();

        }
    }


    @Override
    public String getTitle() {
        return key;
    }


    @Override
    public String getMessage() {
        // Either part may be null and is then printed as "null".
        return key + " img=" + bitmap + " err " + error;
    }


    @Override
    public boolean matches(Object o) {
        // Compares the argument with the key string, not with another ImageItem.
        return CoreUtils.objectsEqual(o, key);
    }

    /**
     * sets the loaded image
     *
     * @param img   bitmap
     * @param error error if any
     */
    public void setBitmap(Bitmap img, final String error) {
        bitmap = img;
        this.error = error;
    }


    /**
     * @param item to copy
     */
    public ImageItem(ImageItem item) {
        key = item.key;
        // The same Bitmap reference is shared, not a copy of the pixels.
        bitmap = item.bitmap;
        error = item.error;
    }

    /**
     * @return this image
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
