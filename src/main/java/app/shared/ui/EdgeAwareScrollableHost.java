package app.shared.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Holds a view that scrolls by touch (a chart): touches that start inside it are kept from the
 * scrolling parents (pager, scroll view), except those that start at its left or right edge,
 * which stay with the parent so that it can still be swiped from there.
 */
public class EdgeAwareScrollableHost extends FrameLayout {
    public static final float EDGE_DP = 16f;

    public final int edgeWidth;

    public EdgeAwareScrollableHost(Context context) {
        super(context);
        edgeWidth = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);
    }

    public boolean isAtEdge(float x) {
        return x < edgeWidth || x > getWidth() - edgeWidth;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(!isAtEdge(event.getX()));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
