package app.shared.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of a pager page whose bitmap can be released when the page goes out of sight (BaseAdImageActivity).
 */
public class RecyclableImageView extends AppCompatImageView {
    public RecyclableImageView(Context context) {
        super(context);
    }

    public RecyclableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bitmap given to setImageBitmap: this view's own, unlike a resource's, which its other users share. */
    private Bitmap ownBitmap;

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        ownBitmap = bitmap;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        ownBitmap = null;
    }

    /** Drops the image and recycles its own bitmap; the view shows nothing until a new image is set. */
    public void recycle() {
        Bitmap bitmap = ownBitmap;
        ownBitmap = null;
        setImageDrawable(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
