/*
 * Paints an order row cell as two colour halves, a bottom separator line and the row's price-type
 * text turned to read vertically. Colours and text come from the OrderRow given to setItem, which
 * must be called before draw. layoutText fits the text to the cell height and centres it along
 * that height.
 */
package app.alrafen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import res.ColorIds;
import res.ColorRes;
import res.DimenRes;

import app.compat.AndroidResources;
import app.order.OrderViewModel;
import app.shared.ui.InflatableDrawable;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;

public class VerticalTextDrawable extends InflatableDrawable
{
    public static final float TEXT_SIZE;

    static {
        // Read once when the class loads; layoutText starts from it before shrinking the text to
        // fit.
        TEXT_SIZE = AndroidResources.getDimension(DimenRes.verticalTextSize);
    }

    public Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public OrderViewModel.OrderRow item;
    public TextPaint paint;
    public int textColor;
    public int lineColor;
    public int textX;
    public float textY;
    public int lastHeight = Integer.MAX_VALUE;
    public String lastText = "";

    public VerticalTextDrawable(TextPaint paint, Context context)
    {
        this.paint = paint;
        textColor = AndroidResources.getColor(ColorRes.verticalText);
        lineColor = BaseUIUtil.getThemeColor(context, ColorIds.rowSeparator);
    }

    public TextPaint getPaint()
    {
        return paint;
    }

    /**
     * Because the text is drawn rotated, the cell height is the line length. Size is fitted to 95%
     * of the height and the text centred along it, for example height 200 allows 190, and text
     * measuring 150 gets textX = 25.
     */
    public final void layoutText(int height, String text)
    {
        paint.setTextSize(TEXT_SIZE);
        int maxWidth = (int)(height * 0.95);
        BaseUIUtil.fitTextSizeDefault(paint, text, maxWidth);
        paint.getFontMetrics(fontMetrics);
        textX = (int)((height - paint.measureText(text)) / 2.0f);
        textY = paint.getTextSize() - fontMetrics.descent;
    }

    /**
     * Index 0 (left half) uses the code when it is not -1. Otherwise, and always for index 1, the
     * modifier is used when it is not -1, else the size.
     */
    public final int pickColor(int idx)
    {
        int code = item.getCode();
        int modifier = item.getModifier();
        int defColor = (idx == 0 && code != -1) ? code : ((modifier != -1) ? modifier : item.getSize());
        return defColor;
    }

    public OrderViewModel.OrderRow getItem()
    {
        return item;
    }

    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        // The cell is split at its horizontal centre; left and right halves take colours from
        // pickColor(0) and pickColor(1).
        int halfHeight = (int)bounds.exactCenterX();
        paint.setColor(pickColor(0));
        canvas.drawRect(0, 0, halfHeight, bounds.bottom, paint);
        paint.setColor(pickColor(1));
        canvas.drawRect(halfHeight, 0, bounds.right, bounds.bottom, paint);
        // The separator uses the shared paint, so this drawable's text paint keeps its colour and
        // size.
        Paint p = InflatableDrawable.sharedPaint;
        p.setColor(lineColor);
        canvas.drawLine(0, bounds.bottom - 1, bounds.right, bounds.bottom - 1, p);
        String text = item.getPriceType();
        if (CoreUtils.isNotEmpty(text))
        {
            int height = bounds.height();
            if (lastHeight != height || CoreUtils.stringsEqual(lastText, text))
                layoutText(height, text);
            paint.setColor(textColor);
            canvas.save();
            // Rotating -90 degrees and translating by -height maps text x to canvas y = height -
            // x, so the text runs upward from the bottom with its baseline at canvas x = textY.
            canvas.rotate(-90.0f);
            canvas.translate(-height, 0);
            canvas.drawText(text, textX, textY, paint);
            canvas.restore();
        }
    }

    public void setItem(OrderViewModel.OrderRow item)
    {
        this.item = item;
    }
}
