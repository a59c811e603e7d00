/*
 * Image view that writes one string vertically, reading upward, centered on the view and shifted
 * by a scroll inset. The text, size, inset and color come from XML attributes, falling back to app
 * resources and the theme foreground. The constructors read the attributes first and then set up
 * the paint and measure the text bounds, since init reads the values initAttrs stores. The text is
 * fixed once the view is built.
 */
package app.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import res.ColorIds;
import res.DimenRes;
import res.StringIds2;
import res.StyleableAttrs;

import app.compat.AndroidResources;

import app.shared.util.BaseUIUtil;

public class VerticalTextImageView extends AppCompatImageView
{
    public VerticalTextImageView(Context context)
    {
        super(context);
        initAttrs(context, null);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The path runs upward, so the glyphs sit to the left of it, between xPos - textHeight and
        // xPos. For example, width 100, inset 10 and text height 20 give xPos = 35 + 20 = 55, so
        // the text spans 35 to 55, centered in the 90 pixels left after the inset.
        final float xPos = (getWidth() - m_scrollInset - m_textHeight) / 2 + m_textHeight;
        final int yPos = getHeight()/2;

        m_path.reset();
        // The path is exactly as long as the measured text and is centered on the vertical middle,
        // so drawTextOnPath lays the string out bottom to top.
        m_path.moveTo(xPos, yPos + m_textWidth / 2);
        m_path.lineTo(xPos, yPos - m_textWidth / 2);
        canvas.drawTextOnPath(m_text, m_path, 0, 0, m_paint);
    }



    //- Privates --

    private void init()
    {
        m_paint.setColor(m_textColor);
        m_paint.setTextSize(m_textSize);
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        m_paint.getTextBounds(m_text, 0, m_text.length(), bounds);
        m_textHeight = bounds.height();
        m_textWidth = bounds.width();
    }

    private void initAttrs(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.VerticalTextImageView, 0, 0);
        // In RTL the default inset is negated, which moves the text the opposite way. An inset
        // given in XML is used as given.
        final boolean isRTL = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        try
        {
            final CharSequence text = typedArray.getText(StyleableAttrs.VerticalTextImageView_text);
            m_text = text != null ? text.toString() : AndroidResources.getString(StringIds2.defaultVerticalText);
            m_textSize = typedArray.getDimension(StyleableAttrs.VerticalTextImageView_textSize,AndroidResources.getDimensionPixels(DimenRes.verticalTextSize));
            m_scrollInset = typedArray.getDimension(StyleableAttrs.VerticalTextImageView_scrollInset, (isRTL ? -1 : 1) * AndroidResources.getDimensionPixels(DimenRes.scrollInset));
            m_textColor = typedArray.getInt(StyleableAttrs.VerticalTextImageView_textColor, BaseUIUtil.getViewThemeColor(this, ColorIds.foreground));
        }
        finally
        {
            // The TypedArray is recycled in finally, so it is released even when reading an
            // attribute throws.
            typedArray.recycle();
        }
    }

    private final Paint  m_paint = new Paint();
    private final Path   m_path = new Path();
    private       float  m_textWidth;
    private       float  m_textHeight;
    private       String m_text;
    private       float  m_textSize;
    private       float  m_scrollInset;
    private       int    m_textColor;
}
