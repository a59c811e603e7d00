/*
 * Text view that can draw a colored 2-pixel line under its first line of text, spanning that
 * line's extent. A nonzero color set through underlineColor turns the line on, and 0 turns it off.
 */
package app.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

public class UnderlinedTextView extends AdjustableTextView
{
    private int m_underlineColor = 0;

    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UnderlinedTextView(Context context)
    {
        super(context);
    }


    @Override
    public void draw(Canvas canvas)
    {
        if (m_underlineColor != 0)
        {
            // A new Paint is made on every draw while an underline is set.
            final Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2);
            linePaint.setColor(m_underlineColor);

            final Rect bounds = new Rect();
            final int baseline = getLineBounds(0, bounds);
            // The line goes 15% of the line height below the baseline, e.g. 6 pixels for a line
            // height of 40.
            final float fullDescent = getLineHeight() * 0.15f;

            final Layout layout = getLayout();
            if (layout != null)
            {
                final float xStart = layout.getLineLeft(0);
                final float xEnd = layout.getLineRight(0);
                // Layout x values are relative to the text area, so the left padding is added. The
                // line is drawn before super.draw, so text that overlaps it is painted on top.
                final float xShift = getPaddingLeft();
                canvas.drawLine(xStart + xShift, baseline + fullDescent, xEnd + xShift, baseline + fullDescent, linePaint);
            }
        }

        super.draw(canvas);
    }

   public void underlineColor(int underlineColor)
   {
       m_underlineColor = underlineColor;
   }
}
