/*
 * Text header cell that draws a small triangular sort indicator, optionally with a thin bar on
 * each side, over the width of its first text line. setSorting sets the indicator's color,
 * direction and border, and the color HIDE_INDICATOR (0) turns it off. animateSortChange first
 * applies the start state, then after a delay fades the fill color to the target, redrawing on
 * each frame. SortIndicator holds the paints and pixel sizes worked out once in its constructor,
 * and rebuilds its path on every draw.
 */
package app.shared.ui.table;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import app.compat.AndroidResources;

import app.shared.util.BaseUIUtil;

import res.ColorIds;
import res.DimenRes;

public class SortableHeaderView extends AdjustableTextView
{
    public SortableHeaderView(Context context)
    {
        super(context);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void animateSortChange(int fromColor, int toColor, Boolean flipped, boolean withBorder)
    {
        // setSorting cancels any running animation and decides visibility from fromColor alone, so
        // starting from HIDE_INDICATOR keeps the indicator hidden even while it animates toward
        // toColor.
        setSorting(fromColor, flipped, withBorder);

        // ofArgb interpolates each color channel. With the constants, the fade waits 5000 before
        // starting, then runs for 350.
        m_indicatorColorAnimator = ValueAnimator.ofArgb(fromColor, toColor);
        m_indicatorColorAnimator.setDuration(DURATION_ANIMATION);
        m_indicatorColorAnimator.setStartDelay(DURATION_ANIMATION_DELAY);
        m_indicatorColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                // ofArgb yields Integer values, so the cast is exact; each frame sets the fill
                // color and invalidate redraws the header.
                Integer color = (Integer) animator.getAnimatedValue();
                SortIndicator.applyFillColor(m_triangle, color);
                invalidate();
            }
        });
        m_indicatorColorAnimator.start();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // The listeners are removed before end(), because end jumps to the final value and would
        // otherwise update the triangle and invalidate a view that has left the window.
        if (m_indicatorColorAnimator != null && m_indicatorColorAnimator.isStarted())
        {
            m_indicatorColorAnimator.removeAllUpdateListeners();
            m_indicatorColorAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Direction comes from the app-wide BaseUIUtil check, not from this view's own layout
        // direction.
        final boolean RTL = BaseUIUtil.isRtlLayout();
        int indicatorPosition = 0;
        if (m_isIndicatorVisible)
        {
            final Layout textLayout = getLayout();
            // The mask keeps the relative bit, so START and END stay distinct from LEFT and RIGHT
            // in the switch below.
            final int gravity = getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            switch (gravity)
            {
                case Gravity.CENTER_HORIZONTAL:
                    indicatorPosition = (int) (RTL ? textLayout.getLineLeft(0) : textLayout.getPrimaryHorizontal(0));
                    break;

                case Gravity.START:
                    // In RTL, START-gravity text sits at the right. With width 200, paddingStart
                    // 10 and a line width of 80, the indicator starts at 200 - (10 + 80) = 110,
                    // the line's left edge.
                    indicatorPosition = RTL ? (int) (getWidth() - (getPaddingStart() + textLayout.getLineWidth(0))) : getPaddingStart();
                    break;

                case Gravity.LEFT:
                    indicatorPosition = RTL ? getPaddingEnd() : getPaddingStart();
                    break;

                case Gravity.RIGHT:
                    // RIGHT always puts the text against the right. With width 200, padding 10 and
                    // line width 80 this gives 110, using paddingStart in RTL and paddingEnd
                    // otherwise.
                    indicatorPosition = (int) (getWidth() - ((RTL ? getPaddingStart() : getPaddingEnd()) + textLayout.getLineWidth(0)));
                    break;

                case Gravity.END:
                default:
                    // END and any unmatched gravity end up here. LTR computes the right-aligned
                    // line's left edge, while RTL uses paddingEnd as the left offset.
                    indicatorPosition = RTL ? getPaddingEnd() : (int) (getWidth() - (getPaddingEnd() + textLayout.getLineWidth(0)));
                    break;
            }

            // The indicator is centered over the first line's width, starting at the computed x.
            SortIndicator.drawIndicatorOn(m_triangle, canvas, indicatorPosition, (int) textLayout.getLineWidth(0), this);
        }
    }

    public void setSorting(int indicatorColor, Boolean isFlipped, boolean withBorder)
    {
        if (m_indicatorColorAnimator != null)
        {
            m_indicatorColorAnimator.cancel();
        }
        // Only the exact value 0 hides the indicator; every other color, including other
        // transparent ones, shows it.
        m_isIndicatorVisible = indicatorColor != HIDE_INDICATOR;

        SortIndicator.applyFillColor(m_triangle, indicatorColor);
        SortIndicator.applyFlipped(m_triangle, isFlipped);
        SortIndicator.applyBorderVisible(m_triangle, withBorder);
    }



    //- Internals --

    private static final int DURATION_ANIMATION = 350;
    private static final int DURATION_ANIMATION_DELAY = 5000;
    public static final int HIDE_INDICATOR = 0; // transparent

    public static class SortIndicator
    {
        public SortIndicator(Context context)
        {
            // Sizes are converted from dp to pixels once, here, and reused on every draw.
            borderPaint.setColor(BaseUIUtil.getThemeColor(context, ColorIds.foreground));
            width = BaseUIUtil.dpToPx(6);
            gap = BaseUIUtil.dpToPx(3);
            edgeOffset = BaseUIUtil.dpToPx(3);
            borderWidth = BaseUIUtil.dpToPx(1);
            borderGap = BaseUIUtil.dpToPx(1);
            borderInset = BaseUIUtil.dpToPx(1);
            textSize = AndroidResources.getDimensionPixels(DimenRes.headerTextSize);
            // The header's vertical padding is doubled to cover both top and bottom.
            verticalPadding = AndroidResources.getDimensionPixels(DimenRes.headerVerticalPadding) * 2;
        }

        public boolean withBorder;
        /**
         * A Boolean, where only TRUE means flipped; null and FALSE both draw the unflipped shape.
         */
        public Boolean flipped;

        public final Path path = new Path();

        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint borderPaint = new Paint();

        public final int width;
        public final int gap;
        public final int edgeOffset;
        public final float borderWidth;
        public final int borderGap;
        public final int borderInset;
        public final int textSize;
        public final int verticalPadding;

        public final void setBorderVisible(boolean isVisible)
        {
            withBorder = isVisible;
        }

        public final void setFillColor(int fillColor)
        {
            fillPaint.setColor(fillColor);
        }

        public final void drawIndicator(Canvas canvas, int position, int width, TextView view)
        {
            final Paint viewPaint = view.getPaint();
            // The view's current text size is saved, swapped for the header text size to read font
            // metrics, and restored at the end of the method so the view's own text keeps its
            // size.
            final float paddingTop = viewPaint.getTextSize();
            viewPaint.setTextSize(textSize);
            final Paint.FontMetrics viewFontMetrics = viewPaint.getFontMetrics();
            // The height is worked out from padding plus ascent (abs of top) plus descent. It
            // places the unflipped triangle near the bottom of a header-sized frame.
            final float viewHeight =
                    verticalPadding
                            + Math.abs(viewFontMetrics.top)
                            + viewFontMetrics.bottom;

            // vertical origin to top of the view frame
            final int indent = Math.abs(view.getTop());

            // Flipped, the apex is near the top with the base gap pixels below it, so it points
            // up. Unflipped, e.g. with indent 0, viewHeight 60, edgeOffset 9 and gap 9, the apex
            // is at 51 and the base at 42, so it points down.
            final float top = Boolean.TRUE.equals(flipped)
                    ? indent + edgeOffset
                    : indent + viewHeight - edgeOffset;
            final float bottom = Boolean.TRUE.equals(flipped)
                    ? top + gap
                    : top - gap;

            // Despite its name, center is the triangle's left x. With position 100, a text width
            // of 80 and a triangle width of 18, it is 131, the right end is 149 and the apex x is
            // 140.
            final int center = position + (width - this.width) / 2;
            final int tipLeft = center;
            final int tipRight = tipLeft + this.width;

            // The bars reach borderInset past both ends of the triangle. For the unflipped case
            // the ends are swapped, e.g. 54 and 39 become 39 and 54, so the top edge passed to
            // drawRect is the smaller one.
            float borderTop = Boolean.TRUE.equals(flipped) ? top - borderInset : top + borderInset;
            float borderBottom = Boolean.TRUE.equals(flipped) ? bottom + borderInset : bottom - borderInset;
            if (!Boolean.TRUE.equals(flipped))
            {
                float temp = borderTop;
                borderTop = borderBottom;
                borderBottom = temp;
            }

            path.reset();
            path.moveTo(tipLeft, bottom);
            path.lineTo(tipRight, bottom);
            path.lineTo(center + this.width / 2.0F, top);
            path.lineTo(tipLeft, bottom);
            path.close();

            canvas.drawPath(path, fillPaint);
            if (withBorder)
            {
                // One bar sits borderGap left of the triangle, borderWidth wide, and the second
                // mirrors it on the right.
                canvas.drawRect(tipLeft - borderGap - borderWidth,
                        borderTop,
                        tipLeft - borderGap,
                        borderBottom,
                        borderPaint);

                canvas.drawRect(tipRight + borderGap,
                        borderTop,
                        tipRight + borderGap + borderWidth,
                        borderBottom,
                        borderPaint);
            }
            viewPaint.setTextSize(paddingTop);
        }

        public final void setFlipped(Boolean flipped)
        {
            this.flipped = flipped;
        }

        public static void applyBorderVisible(SortIndicator triangle, boolean isWithVisibleBorder)
        {
            triangle.setBorderVisible(isWithVisibleBorder);
        }

        public static void applyFillColor(SortIndicator triangle, int indicatorColor)
        {
            triangle.setFillColor(indicatorColor);
        }

        public static void drawIndicatorOn(SortIndicator triangle, Canvas canvas, int position, int width, TextView view)
        {
            triangle.drawIndicator(canvas, position, width, view);
        }

        public static void applyFlipped(SortIndicator triangle, Boolean isFlipped)
        {
            triangle.setFlipped(isFlipped);
        }
    }

    /**
     * Created in initialize, which every constructor calls, so it exists before any draw or
     * setSorting.
     */
    private SortIndicator m_triangle;
    private ValueAnimator m_indicatorColorAnimator;

    private void initialize(Context context)
    {
        m_triangle = new SortIndicator(context);
    }

    private boolean m_isIndicatorVisible;

    public static SortIndicator getTriangle(SortableHeaderView view)
    {
        return view.m_triangle;
    }
}
