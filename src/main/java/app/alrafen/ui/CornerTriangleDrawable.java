/*
 * Draws a filled box with a border on its left, bottom and right edges and no top edge. The border
 * color comes from the theme and the fill color from setFillColor.
 */
package app.alrafen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.shared.ui.InflatableDrawable;
import app.shared.util.BaseUIUtil;

import res.ColorIds;

public class CornerTriangleDrawable extends InflatableDrawable {
    public int strokeColor;
    /**
     * Stays 0, which is transparent as an Android color int, until setFillColor is called.
     */
    public int fillColor;

    public CornerTriangleDrawable(Context context) {
        strokeColor = BaseUIUtil.getThemeColor(context, ColorIds.borderLine);
    }

    public void setFillColor(int value) {
        fillColor = value;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // The paint is shared, so its color is set again before each draw call: fill first, then
        // stroke.
        Paint paint = InflatableDrawable.sharedPaint;
        paint.setColor(fillColor);

        canvas.drawRect(bounds, paint);

        // Subtracting 1 keeps the right and bottom lines on the last pixel inside the bounds.
        final int height = bounds.bottom - 1;
        final int width = bounds.right - 1;
        paint.setColor(strokeColor);

        // Left, bottom and right edges
        float[] lines = new float[]{
                0, 0,
                0, height,
                0, height,
                width, height,
                width, height,
                width, 0
        };

        canvas.drawLines(lines, paint);
    }
}
