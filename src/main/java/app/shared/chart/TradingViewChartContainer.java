/*
 * Wraps a chart and watches the touches passing through it to spot a horizontal drag, without
 * consuming them. Once a drag starts, it locks user scrolling on the nearest enclosing XScroll and
 * unlocks it when the gesture ends. This keeps vertical scrolling from taking over horizontal
 * chart gestures.
 */
package app.shared.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class TradingViewChartContainer extends FrameLayout {

    /**
     * Shared by all instances; each construction refreshes it from the view configuration.
     */
    public static int touchSlop = 0;
    public boolean dragging = false;
    public float downX, downY;

    public TradingViewChartContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void handleTouch(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float currentX = motionEvent.getX();
                    float currentY = motionEvent.getY();
                    float deltaX = Math.abs(currentX - downX);
                    float deltaY = Math.abs(currentY - downY);
                    // A drag starts only when horizontal travel beats vertical travel and exceeds
                    // the slop; for example, with slop 16, a down at (100,200) and a move to
                    // (120,205) give deltaX 20, which beats deltaY 5 and exceeds 16, so scrolling
                    // locks.
                    if (deltaX > deltaY && deltaX > touchSlop) {
                        setParentScrollLock(XScroll.USER_SCROLLING, true);
                        dragging = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Unlocks only if this gesture locked, so a tap or vertical drag never touches
                    // the parent's lock.
                    setParentScrollLock(XScroll.USER_SCROLLING, false);
                }
                dragging = false;
                break;
        }
    }

    public void setParentScrollLock(final long scrollBit, final boolean stop) {
        ViewParent parent = getParent();
        // Stops at the first XScroll; further ancestors are left untouched.
        while (parent != null) {
            if (parent instanceof XScroll) {
                XScroll scrollView = (XScroll)parent;
                if (stop) scrollView.stopScroll(scrollBit);
                else scrollView.allowScroll(scrollBit);
                break;
            } else {
                parent = parent.getParent();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Without a handler the view is not attached, and every event is intercepted.
        if (this.getHandler() == null) {
            return true;
        }
        handleTouch(motionEvent);
        // After observing the event, interception is left to the default behaviour.
        return super.onInterceptTouchEvent(motionEvent);
    }

}
