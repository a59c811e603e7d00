/*
 * Leading margin span that draws a number label such as "3." at the start of its first line.
 */
package app.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class NumberedListSpan extends LeadingMarginSpan.Standard
{
    /**
     * Shows "0" until setNumber is called.
     */
    public String numberText = "0";

    public NumberedListSpan( int first )
    {
        super( first );
    }

    public void setNumber( int number )
    {
        numberText = Integer.toString( number ) + ".";
    }

    @Override
    public void drawLeadingMargin(
        Canvas c, Paint p, int x, int dir,
        int top, int baseline, int bottom,
        CharSequence text, int start, int end,
        boolean first, Layout layout )
    {
        Spanned sp = (Spanned)text;
        // Only the line where the span begins gets the label, so wrapped lines of the same item
        // stay blank.
        if ( sp.getSpanStart( this ) == start )
        {
            Paint.Align align = null;
            // For right-to-left text the label is right-aligned at x. The paint's previous
            // alignment is put back only when it was LEFT.
            if ( dir < 0 )
            {
                align = p.getTextAlign();
                if ( Paint.Align.LEFT != align )
                {
                    align = null;
                }

                p.setTextAlign( Paint.Align.RIGHT );
            }

            c.drawText( numberText, x, baseline, p );

            if ( null != align )
            {
                p.setTextAlign( align );
            }
        }
    }
}
