/*
 * Custom view that paints a tab-shaped button with a vertical label. onDraw first fits the label's
 * text size to the view height. It then builds a closed path: the lower part is full width and
 * tall enough for the rotated label, and the upper part is a narrow strip along the right edge.
 * The path is filled and outlined, and the label is drawn rotated by -90 degrees. One Paint serves
 * fill, stroke and text, so each phase resets its colour and style.
 */
package sab.gt.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import sab.gt.app.R;

public class PdfMoreView extends View {
    public final Paint paint = new Paint();
    public Rect textBounds = new Rect();
    public Path path = new Path();
    public int textSize;
    public static final int strokeColor = PdfChartView.rgbColor(0x4d, 0x4d, 0x4d);
    public static final int fillColor = PdfChartView.rgbColor(0, 0, 0);

    public PdfMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Shrinks the text size step by step until the text fits into the given width.
     */
    public void fitTextSize(float width, float size, String text, Rect bounds) {
        // Each recursive call lowers the size by 1 and stops once the text fits or the size is 10
        // or less; bounds ends up holding the text measured at the final size.
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() > width && size > 10) {
            fitTextSize(width, size - 1, text, bounds);
        }
    }

    /**
     * Load text size and color from resources.
     */
    public final void initPaint() {
        Resources res = getResources();
        textSize = res.getDimensionPixelSize(R.dimen.pdf_strategy_row_font_size_small);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(res.getColor(R.color.GRAY));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTextScaleX(1.2f);
    }

    /**
     * Draw the tab shape & the rotated label
     */
    @Override public void onDraw(Canvas canvas) {
        float scale = getResources().getDisplayMetrics().density;
        float round = 2.8f * scale;
        // The offset of the 45-degree point on a circle of radius round, about 0.29 of round; it
        // is the control point of the bottom-left curve and the corner of the top-left cut.
        float steep = round - (float) (round * Math.sqrt(0.5));

        int w = getWidth();
        int h = getHeight();
        float max_size = 0.53f * w;

        String text;
        if (isInEditMode()) {
            text = "More";
        } else {
            text = getResources().getString(R.string.MORE);
        }

        float max_height = 0.51f * h;
        // Because the label is drawn rotated, its width is fitted against 51% of the view height,
        // starting from a size of 53% of the view width.
        fitTextSize(max_height, max_size, text, textBounds);
        float tw = textBounds.width();
        float th = textBounds.height();
        float tw0 = 0.28f * w;

        float text_padding = 0.75f * th;
        // Text still wider than the limit means the size hit the floor of 10, so the padding
        // shrinks to leave more room.
        if (textBounds.width() > max_height) {
            text_padding *= 0.76f;
        }

        /* Draw shape; the label is rotated, so its width runs vertically */
        float y3 = h - (tw + text_padding * 2);
        // y3 is where the label part ends, measured up from the bottom as the label width plus
        // padding at both ends; above it only the rightmost 28% of the width remains.
        float x2a = w - tw0;
        path.reset();
        path.moveTo(w, h);                          // bottom right corner
        path.lineTo(round, h);                      // bottom side
        path.quadTo(steep, h - steep, 0, h - round); // rounded bottom left corner
        path.lineTo(0, y3 + round);                 // left side
        path.lineTo(steep, y3 + steep);             // cut top left corner
        path.lineTo(round, y3);
        path.lineTo(x2a, y3);                       // top of the label part
        path.lineTo(x2a, 0);                        // step up
        path.lineTo(w, 0);                          // top side
        path.close();

        /* Fill shape */
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        /* Draw outline */
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = paint.getStrokeWidth();
        // The stroke width is scaled by screen density and restored afterwards, so the text drawn
        // next is unaffected.
        paint.setStrokeWidth(1.7f * scale);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.GRAY));
        paint.setStyle(Paint.Style.FILL);

        /* Draw label */
        canvas.save();
        canvas.rotate(-90);
        // After the -90 rotation, x grows upward from the bottom, so -h + padding starts the text
        // padding above the bottom edge, and w/2 + th/2 places the baseline so the glyphs are
        // centred across the width.
        canvas.drawText(text, -h+text_padding, w/2 + th/2f, paint);
        canvas.restore();
    }

}
