/*
 * Foreground color span that treats two spans as equal whenever their colors match, and uses the
 * color itself as the hash code so equal spans hash alike.
 */
package app.shared.ui;

import android.text.style.ForegroundColorSpan;

public class ColorSpan extends ForegroundColorSpan
{
    public ColorSpan( int color )
    {
        super( color );
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( !(obj instanceof ColorSpan) )
        {
            return false;
        }

        return ((ColorSpan)obj).getForegroundColor() == getForegroundColor();
    }

    @Override
    public int hashCode()
    {
        return getForegroundColor();
    }
}
