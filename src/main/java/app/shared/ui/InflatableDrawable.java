package app.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base of the app's own drawables, which layouts can also declare in XML: subclasses only draw.
 */
public abstract class InflatableDrawable extends Drawable {

    /** One paint for drawables that set all of its state before each use on the UI thread. */
    public static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
