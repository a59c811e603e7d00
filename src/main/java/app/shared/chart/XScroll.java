/*
 * Vertical scroll view whose scrolling is gated by a bit mask. The bits mark a finger being down,
 * user scrolling stopped, programmatic scrolling controlled, and first layout done; allowScroll
 * and stopScroll clear or set them. Touch handling refuses to scroll while USER_SCROLLING is set.
 * scrollTo and scrollBy are skipped while PROGRAMM_SCROLLING is set, unless a finger is down.
 * Until the first layout, every bit reads as set.
 */
package app.shared.chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import app.config.AppServices;
import app.shared.util.BaseUIUtil;

public class XScroll extends NestedScrollView {

    /**
     * Set by onLayout; until then isScrollBitSet reports every bit as set.
     */
    private static final long LAYOUT_DONE = 0x10000;
    public static final long USER_DOWN = 0x8000;
    public static final long PROGRAMM_SCROLLING = 0x2; //scrolling is controlled programmatically
    public static final long USER_SCROLLING = 0x1; //scrolling is stopped due to user touches etc
    public static final long RESIZE = 0x4;

    private static final float TOLERANCE = (float)(BaseUIUtil.getMaxScreenDimension(AppServices.instance().context()) * .12);
    public enum OverScrollType
    {
        TOP_OVERSCROLLED,
        BOTTOM_OVERSCROLLED,
        NONE
    }
    public static class OverScrollDetector {
        public OverScrollType overScrollType;
        public float overScrollDistance;

        public OverScrollDetector()
        {
            reset();
        }

        public void reset()
        {
            this.overScrollType = OverScrollType.NONE;
            this.overScrollDistance = Float.MAX_VALUE;
        }
    }
    /**
     * Bit mask of the flags above, read by touch handling, programmatic scroll gating and size
     * changes.
     */
    private long m_stopScroll;
    private int m_paddingBottom;
    private int m_paddingTop;
    private ScrollListener m_scrollListener;
    private final OverScrollDetector m_overScrollDetector = new OverScrollDetector();

    public XScroll(Context context) {
        super(context);
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean allowScrolling(MotionEvent ev)
    {
        final int action = ev.getAction();
        final int actionType = action & MotionEvent.ACTION_MASK;

        //reset overscroll state when pressure is released
        if ((actionType == MotionEvent.ACTION_UP) || (actionType == MotionEvent.ACTION_CANCEL))
        {
            m_overScrollDetector.reset();
        }
        // Finger-down tracking runs before the USER_SCROLLING check, so it stays current even
        // while touch scrolling is blocked.
        if ((actionType == MotionEvent.ACTION_OUTSIDE)
                || (actionType == MotionEvent.ACTION_UP)
                || (actionType == MotionEvent.ACTION_CANCEL))
            m_stopScroll &= ~USER_DOWN;
        else if (actionType == MotionEvent.ACTION_DOWN)
            m_stopScroll |= USER_DOWN;
        // Before the first layout this also returns false, so touch scrolling starts only after
        // layout.
        if (isScrollBitSet(USER_SCROLLING))
            return false;
        if (actionType == MotionEvent.ACTION_MOVE)
        {
            notifyListener(getScrollY(), ev);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return allowScrolling(ev)?  super.onInterceptTouchEvent(ev) : false;
    }

    public boolean isScrollBitSet(long bit) {
        // True if the bit is set or layout has not run; for example, mask 0x10001 gives true for
        // USER_SCROLLING (0x1) and false for PROGRAMM_SCROLLING (0x2).
        return (m_stopScroll & bit) > 0 || (m_stopScroll & LAYOUT_DONE) == 0;
    }

    public void notifyListener(int scrollY, MotionEvent ev)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (allowScrolling(ev)) {
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException iae) {
                return true;
            }
        }
        // Blocked events are still reported as consumed.
        return true;
    }

    /**
     * Both methods invalidate so the view redraws after the mask changes.
     */
    public void allowScroll(long bit) {
        m_stopScroll = m_stopScroll & (~bit);
        invalidate();
    }

    public void stopScroll(long bit) {
        m_stopScroll = m_stopScroll | bit;
        invalidate();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Before layout USER_DOWN reads as set, so programmatic scrolls go through; after layout
        // they pass only when PROGRAMM_SCROLLING is clear or a finger is down.
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Set after every layout; nothing in this class clears it.
        m_stopScroll = m_stopScroll | LAYOUT_DONE;
    }

    public static interface ScrollListener {

    }

    private int getXScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            scrollRange = Math.max(0,
                    child.getHeight() - (getHeight() - m_paddingBottom - m_paddingTop));
        }
        return scrollRange;
    }

    public void setOnScrollListener(ScrollListener scrollListener) {

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While programmatic scrolling is controlled, or before the first layout, size changes
        // skip the superclass handling.
        if (!isScrollBitSet(PROGRAMM_SCROLLING)) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        // Insets are kept only when the superclass reports handling them.
        boolean result = super.fitSystemWindows(insets);
        if (result) {
            m_paddingBottom = insets.bottom;
            m_paddingTop = insets.top;
        }
        return result;
    }
}
