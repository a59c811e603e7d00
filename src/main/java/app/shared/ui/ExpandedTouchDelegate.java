/*
 * Forwards touches from an enlarged area to a delegate view. Each forwarded event's coordinates
 * are rewritten so the delegate sees it either inside itself or clearly outside.
 */
package app.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class ExpandedTouchDelegate extends TouchDelegate {
    public Rect bounds;
    public Rect slopBounds;
    public int touchSlop;
    public boolean pressed;
    public View delegateView;

    public ExpandedTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        this.bounds = bounds;
        this.touchSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
        this.slopBounds = new Rect(bounds);
        // A negative inset grows the copy by the touch slop on every side, so a gesture may drift
        // slightly past the bounds and still count as inside.
        this.slopBounds.inset(-touchSlop, -touchSlop);
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        boolean sendTouchEvent = false;
        boolean hit = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the original bounds starts forwarding; later events are
                // forwarded only while pressed is true.
                this.pressed = this.bounds.contains(x, y);
                if (this.pressed) {
                    sendTouchEvent = true;
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                sendTouchEvent = this.pressed;
                this.pressed = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                sendTouchEvent = this.pressed;
                if (sendTouchEvent && !this.slopBounds.contains(x, y)) {
                    hit = false;
                    break;
                }
        }
        if (sendTouchEvent) {
            if (hit) {
                // A hit is placed at 99 percent of the delegate's width and half its height. A
                // move past the slop area is placed at minus twice the slop, so a slop of 8 gives
                // (-16, -16), outside the delegate.
                event.setLocation(((float) this.delegateView.getWidth()) * 0.99f, this.delegateView.getHeight() / 2);
            } else {
                float f = ((float) (-this.touchSlop)) * 2.0f;
                event.setLocation(f, f);
            }
            return this.delegateView.dispatchTouchEvent(event);
        }
        return false;
    }
}
