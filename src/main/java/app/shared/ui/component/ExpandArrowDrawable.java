/*
 * Draws an expand/collapse control as a tinted background drawable with a chevron above it, both
 * sized from the bounds last passed to setBounds. Both setBounds overloads cache the origin and
 * size through updateBounds. draw paints the base first and the chevron second, pointing the
 * chevron down when expanded and up otherwise. Alpha and color filters are forwarded to both
 * parts.
 */
package app.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.compat.AndroidResources;
import res.ColorRes;
import res.Drawables;
import res.DimenRes;

public class ExpandArrowDrawable extends Drawable
{
    public int top;
    public int left;
    public int height;
    public int width;
    public Drawable baseDrawable;
    public Chevron chevron;
    public boolean expanded = false;
    public final int tintColor;

    public ExpandArrowDrawable()
    {
        super();
        // The tint is read before init() because init uses it for both the background filter and
        // the chevron color.
        tintColor = AndroidResources.getColor( ColorRes.expandArrowTint);
        init();
    }

    @Override
    public void setAlpha( int alpha)
    {
        baseDrawable.setAlpha( alpha);
        chevron.setAlpha( alpha);
    }

    @Override
    public void setColorFilter( ColorFilter cf)
    {
        baseDrawable.setColorFilter( cf);
        chevron.setColorFilter( cf);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setBounds(Rect bounds)
    {
        super.setBounds(bounds);
        updateBounds( bounds.left, bounds.top, bounds.right, bounds.bottom );
    }

    @Override
    public void setBounds( int left, int top, int right, int bottom )
    {
        super.setBounds(left, top, right, bottom);
        updateBounds( left, top, right, bottom );
    }

    public void draw( Canvas canvas)
    {
        drawBase( canvas);

        drawChevron( canvas);
    }

    public final void drawChevron(Canvas canvas)
    {
        // Example with a 48x48 bound at origin (0,0): margins 8 and 3 around center (24,3) give
        // chevron bounds (16,0,32,6).
        final int widthMargin = width / 6 + left;
        final int heightMargin = height / 16 + top;
        final int centerX = left + width / 2;
        final int centerY = top + height / 16;

        chevron.setDirection(expanded ? Chevron.Direction.DOWN : Chevron.Direction.UP);
        chevron.setBounds(centerX - widthMargin, centerY - heightMargin, centerX + widthMargin,
                centerY + heightMargin);
        chevron.draw( canvas);
    }

    /**
     * Only stores the flag; the chevron direction is taken from it at the next draw.
     */
    public void setExpanded( boolean expanded)
    {
        this.expanded = expanded;
    }

    public final void drawBase( Canvas canvas)
    {
        // Example with a 48x48 bound at origin (0,0): margins 20 and 21 around center (24,27) give
        // background bounds (4,6,44,48), filling the lower part of the area.
        final int widthMargin = width * 5 / 12 + left;
        final int heightMargin = height * 7 / 16 + top;
        final int centerX = left + width / 2;
        final int centerY = top + height * 9 / 16;

        baseDrawable.setBounds(centerX - widthMargin, centerY - heightMargin, centerX + widthMargin,
                centerY + heightMargin);
        baseDrawable.draw( canvas);
    }

    public final void init()
    {
        baseDrawable = AndroidResources.getDrawable( Drawables.expandArrowBackground );
        // Mutated before tinting so the color filter changes this instance's state and not other
        // users of the same resource drawable.
        baseDrawable.mutate();
        // MULTIPLY darkens the background's own colors by the tint rather than replacing them.
        baseDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));

        chevron = new Chevron();
        chevron.setStrokeWidth( AndroidResources.getDimensionPixels(DimenRes.chevronStrokeWidth));
        chevron.setColor(tintColor);
    }

    public final void updateBounds( int left, int top, int right, int bottom)
    {
        height = bottom - top;
        width = right - left;
        this.top = top;
        this.left = left;
    }
}
