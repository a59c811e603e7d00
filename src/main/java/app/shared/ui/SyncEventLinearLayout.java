/*
 * Linear layout that takes every single-finger touch for itself and replays it to all children.
 * Each replay is shifted so every child sees the gesture at the same spot, relative to its own
 * bounds, as the child under the finger. Offsets are computed on ACTION_DOWN and reused for the
 * following moves and the final up, so a gesture must start with a DOWN. Each child receives its
 * own copy of the event.
 */
package app.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SyncEventLinearLayout extends LinearLayout {
    public float[] childOffsetX;
    public float[] childOffsetY;
    public float downX;
    public float downY;
    public int touchSlop;

    public SyncEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public final void initTouchSlop(Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from dispatch is swallowed, and the event counts as handled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always intercepting sends every event to onTouchEvent below instead of straight to a
        // child.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed and not relayed.
        if (event.getPointerCount() > 1) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        float x_cords = x;
        float y_cords = y;
        int action = event.getAction();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = x_cords;
            this.downY = y_cords;
            this.childOffsetX = new float[getChildCount()];
            this.childOffsetY = new float[getChildCount()];
            Rect hit = new Rect();
            float anchorX = 0.0f;
            float anchorY = 0.0f;
            // The anchor is the top-left of the child under the finger, or of the last one if
            // several match, or 0,0 if none matches.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getHitRect(hit);
                if (hit.contains((int) x_cords, (int) y_cords)) {
                    anchorX = (float) hit.left;
                    anchorY = (float) hit.top;
                }
            }
            // Each offset is the anchor plus the whole child sizes covered by the distance from
            // it. With children 200 px wide at 0, 200 and 400 and a down at x 250, the anchor is
            // 200 and dx 50 fits within one width. Every child then gets offset 200 and sees x 50.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getHitRect(hit);
                float pw = (float) hit.width();
                float dx = x_cords - anchorX;
                this.childOffsetX[i] = pw >= dx ? anchorX : (float) (hit.width() * ((int) (dx / pw)) + ((int) anchorX));
                float ph = (float) hit.height();
                float dy = y_cords - anchorY;
                this.childOffsetY[i] = ph >= dy ? anchorY : (float) (hit.height() * ((int) (dy / ph)) + ((int) anchorY));
            }
        }
        // A tap is an ACTION_UP that moved less than the touch slop on both axes. Each child gets
        // the UP only if the tap landed inside it; otherwise it gets CANCEL.
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs((int) (x_cords - this.downX)) < this.touchSlop && Math.abs((int) (y_cords - this.downY)) < this.touchSlop) {
            Rect hit2 = new Rect();
            int i = 0;
            while (i < getChildCount()) {
                View child = getChildAt(i);
                child.getHitRect(hit2);
                if (!hit2.contains((int) x_cords, (int) y_cords)) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                event.setLocation(x_cords - this.childOffsetX[i], y_cords - this.childOffsetY[i]);
                child.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
                // The same event object is reused for every child, so its location and action are
                // put back after each copy is sent.
                event.setLocation(x_cords, y_cords);
                event.setAction(action);
                i++;
            }
            return true;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child2 = getChildAt(i);
            event.setLocation(x_cords - this.childOffsetX[i], y_cords - this.childOffsetY[i]);
            child2.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
            event.setLocation(x_cords, y_cords);
        }
        return true;
    }
}
