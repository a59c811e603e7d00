/*
 * Extends a high/low band view by drawing two caller-supplied captions along its bottom edge, one
 * at each side, before the inherited drawing runs. setBandValues keeps the captions and passes
 * every other value to setValues. When both captions plus the gap and side offsets do not fit the
 * width, the text size shrinks in proportion. In right-to-left layouts the captions swap sides.
 */
package sab.gt.activity.contractdetails4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import text.CoreUtils;

import sab.gt.impact.contractdetails3.components.HighLowTodayBand;
import app.shared.util.BaseUIUtil;

public class HighLowTodayBand4 extends HighLowTodayBand
{
    public TextPaint textPaint;
    public CharSequence firstText;
    public CharSequence secondText;
    /**
     * Sizes scale with screen density: on a density of 2, the text is 30 px and the gap 20 px.
     */
    public static final float LARGE_TEXT_SIZE = 15 * BaseUIUtil.getDensity();
    public static final float TEXT_GAP = 10 * BaseUIUtil.getDensity();

    public HighLowTodayBand4(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        textPaint = new TextPaint();
    }

    @Override
    public boolean isInteractive()
    {
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean usesTriangleMarker()
    {
        return hasSubtitleFlag() && (!isExpanded() || CoreUtils.isEmpty(getLabel()));
    }

    public void setBandValues(double firstPrice, CharSequence firstSubscript, double secondPrice, CharSequence secondSubscript,
                              double yLow, double yHigh, double yHighParam, CharSequence higherSubscript, double yLowParam,
                              CharSequence lowerSubscript, boolean expanded, String colorHighLow)
    {
        firstText = firstSubscript;
        secondText = secondSubscript;
        setValues( firstPrice,  secondPrice,  yLow,  yHigh,  yHighParam,  higherSubscript,  yLowParam,  lowerSubscript,  expanded, colorHighLow);
    }

    @Override
    public void onDraw( Canvas canvas )
    {
        // Captions are only drawn when both are non-empty; otherwise only the inherited band is
        // drawn.
        if(!CoreUtils.isEmpty(firstText) && !CoreUtils.isEmpty(secondText))
        {
            float positiveXOffset = 0f;
            float fWidth = getWidth();
            float fHeight = getHeight();

            // When today is marked, each caption is pushed inward from its edge by TodayWidth.
            positiveXOffset = isTodayMarked() ? TodayWidth : 0f;

            //text stuff
            textPaint.setAntiAlias(true);
            textPaint.setColor(primaryTextColor());
            textPaint.setTextSize(LARGE_TEXT_SIZE);
            textPaint.setStyle(Paint.Style.FILL);
            float firstTextWidth = textPaint.measureText(firstText, 0, firstText.length());
            float secondTextWidth = textPaint.measureText(secondText, 0, secondText.length());

            if (firstTextWidth + secondTextWidth + 2f * positiveXOffset + TEXT_GAP > fWidth)
            {
                // Scales the size by the room left over the measured total. With a width of 300,
                // no offset, a gap of 20 and widths 200 + 150 = 350, the factor is 280/350 = 0.8,
                // so the size becomes 12 dp. Both widths are then measured again at the new size.
                textPaint.setTextSize(LARGE_TEXT_SIZE * ((fWidth - 2f * positiveXOffset - TEXT_GAP) / (firstTextWidth + secondTextWidth)));
                firstTextWidth = textPaint.measureText(firstText, 0, firstText.length());
                secondTextWidth = textPaint.measureText(secondText, 0, secondText.length());
            }
            float textHeight = textPaint.ascent() * -1f + textPaint.descent();
            // Captions sit at the bottom: the height minus the line height (-ascent + descent),
            // raised by ExtraHeight when today is marked.
            float yPos = fHeight - textHeight - (isTodayMarked() ? ExtraHeight : 0f);

            StaticLayout.Builder firstLayout = buildLayout(firstText, (int) firstTextWidth, textPaint);
            StaticLayout.Builder secondLayout = buildLayout(secondText, (int) secondTextWidth, textPaint);
            if (BaseUIUtil.isRtlLayout())
            {
                canvas.translate(positiveXOffset, yPos);
                secondLayout.build().draw(canvas);
                // Each translate is undone right after drawing, so the canvas is back at its
                // origin before the next caption and before super.onDraw.
                canvas.translate(-1f * positiveXOffset, yPos * -1f);

                float xPos = fWidth - positiveXOffset - firstTextWidth;
                canvas.translate(xPos, yPos);
                firstLayout.build().draw(canvas);
                canvas.translate(-1f * xPos, yPos * -1f);
            }
            else
            {
                canvas.translate(positiveXOffset, yPos);
                firstLayout.build().draw(canvas);
                canvas.translate(-1f * positiveXOffset, yPos * -1f);

                float xPos = fWidth - positiveXOffset - secondTextWidth;
                canvas.translate(xPos, yPos);
                secondLayout.build().draw(canvas);
                canvas.translate(-1f * xPos, yPos * -1f);
            }
        }
        super.onDraw(canvas);
    }
}
