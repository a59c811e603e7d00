/*
 * Abstract view that turns one drawable resource into a bitmap icon and sizes itself to keep the
 * aspect ratio of the icon plus a margin. initIcon runs from the constructor, so subclass
 * overrides of getBaseSize and getIconDrawable are called before the subclass's own fields are
 * initialised. At measure time measureContent runs first, then the icon width plus three fifths of
 * the bounds width sets the target ratio. onSizeChanged stores the subclass's clip rectangle.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.compat.AndroidResources;
import app.shared.fyi.FyiBadgeDrawer;
import app.shared.util.BaseUIUtil;

import res.ColorIds;
import res.DimenRes;

public abstract class IconAspectView extends View {
    public FyiBadgeDrawer styleHelper;
    public Rect bounds;
    public Rect clipRect;

    public Paint paint;

    public Rect iconBounds;
    public int iconSize;

    public Bitmap icon;

    public IconAspectView(Context context, AttributeSet attr) {
        super(context, attr);
        initIcon();
    }

    public abstract int getBaseSize();

    /**
     * In the layout editor the context's resources are used directly instead of AndroidResources.
     */
    public int dimen(int stringid) {
        return isInEditMode() ? getContext().getResources().getDimensionPixelSize(stringid) : AndroidResources.getDimensionPixels(stringid);
    }

    public final void initIcon() {
        iconSize = BaseUIUtil.getViewThemeColor(this, getBaseSize());
        Drawable drawable = ContextCompat.getDrawable(getContext(), getIconDrawable());
        // Only bitmap and vector drawables are handled; any other type leaves icon null, and
        // reading its size on the next step throws.
        if (drawable instanceof BitmapDrawable) {
            icon = BitmapFactory.decodeResource(getResources(), getIconDrawable());
        } else if (drawable instanceof VectorDrawable) {
            drawable.setTint(BaseUIUtil.getThemeColor(getContext(), ColorIds.iconTint));
            icon = BaseUIUtil.vectorToBitmap((VectorDrawable) drawable);
        }

        iconBounds = new Rect();
        iconBounds.set(0, 0, icon.getWidth(), icon.getHeight());

        paint = new Paint();
        paint.setAntiAlias(true);

        int fyi = dimen(DimenRes.fyiBadgeSize);
        styleHelper = new FyiBadgeDrawer(fyi);
        // The badge drawer is enabled only in the layout editor.
        styleHelper.setEnabled(isInEditMode());

        bounds = new Rect();
        clipRect = new Rect();
    }

    public abstract int getIconDrawable();

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureContent(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int iconH = icon.getHeight();
        // For an icon of 40 by 40 and a bounds width of 50, the target is 70 by 40.
        int iconW = icon.getWidth() + (bounds.width() * 3) / 5;

        int viewW = resolveSize(iconW, widthMeasureSpec);
        int viewH = resolveSize(iconH, heightMeasureSpec);

        float scaleX = viewW / (float) iconW;
        float scaleY = viewH / (float) iconH;

        // The axis scaled less is enlarged to match the other: a width spec of exactly 140 with an
        // unspecified height gives 140 by 40 and scaleX 2, so the height becomes 80.
        if (scaleX > scaleY) {
            viewH = (int) (iconH * scaleX);
        } else if (scaleX < scaleY) {
            viewW = (int) (iconW * scaleY);
        }

        setMeasuredDimension(viewW, viewH);
    }

    public abstract void measureContent(int widthMeasureSpec, int heightMeasureSpec);

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // set copies the returned rect's values into the existing clipRect.
        clipRect.set(computeClipRect(w, h));
    }

    public abstract Rect computeClipRect(int w, int h);
}
