package app.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background of a loading placeholder: a vertical gradient from the start colour at the top to the end colour at
 * half height, the lower half in the end colour.
 */
public class GradientHalfDrawable extends Drawable {
    private final int m_startColor;
    private final int m_endColor;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GradientHalfDrawable(int startColor, int endColor) {
        m_startColor = startColor;
        m_endColor = endColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        m_paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + bounds.height() / 2f,
                m_startColor, m_endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
