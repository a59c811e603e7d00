package app.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Span that draws its text as a badge: the text in textColor on a rounded background of badgeColor
 * (the option chain's "days to expiration" mark, ExpirationColumn).
 */
public class WheelView extends ReplacementSpan {
    public final int textColor;
    public final int badgeColor;
    public final float cornerRadius;

    public WheelView(int textColor, int badgeColor, float cornerRadius) {
        this.textColor = textColor;
        this.badgeColor = badgeColor;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        int oldColor = paint.getColor();
        paint.setColor(badgeColor);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(oldColor);
    }
}
