package app.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Helpers for drawing text on a Canvas.
 */
public abstract class TextDrawUtils {
    /**
     * Draw text at given point with possible adjustments to reflect alignment
     */
    static public void drawAlignedText(final Canvas canvas, final Paint paint, final String text,
            final int alignment, float x, float y, int width) {
        // Low three bits hold the horizontal alignment, bits 3..5 the vertical one.
        if ((alignment & 0x7) == 5) {
            final float adjust = paint.measureText(text);
            x = x + width - adjust;
        } else if ((alignment & 0x7) == 6) {
            final float adjust = paint.measureText(text);
            x += (width - adjust) / 2;
        }
        // The vertical shift uses the text height. Value 40 lifts y by the full height and
        // value 32 by half of it.
        if ((alignment & 0x38) == 40) {
            final float adjust = paint.descent() - paint.ascent();
            y -= adjust;
        }
        else if ((alignment & 0x38) == 32) {
            final float adjust = (paint.descent() - paint.ascent()) / 2;
            y -= adjust;
        }
        paint.setAntiAlias(true);
        canvas.drawText(text, x, y, paint);
        paint.setAntiAlias(true);
    }
}
