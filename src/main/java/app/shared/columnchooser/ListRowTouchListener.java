/*
 * Touch listener that treats a down and up pair staying within 10 px as a tap on a list row.
 * onTouch records the down position and clears it once a move strays too far. On up, it walks from
 * the touched view up through its parents to the enclosing ListView and reports the row position
 * to the subclass's onItemTapped.
 */
package app.shared.columnchooser;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class ListRowTouchListener implements View.OnTouchListener {

    /**
     * A value of -1 in both coordinates means no tap is in progress; a move that drifts 10 px or
     * more resets them to it.
     */
    public float lastTouchX = -1f;
    public float lastTouchY = -1f;

    public abstract void onItemTapped(ListView listView, int position);

    public final boolean isTapCandidate(MotionEvent event) {
        return hasTouchDown() && isNearLastTouch(event);
    }

    // A touch counts as a tap only while it stays within 10 px of the down position
    public final boolean isNearTouch(float x, float y) {
        return Math.abs(x - lastTouchX) < 10 && Math.abs(y - lastTouchY) < 10;
    }

    public final boolean isNearLastTouch(MotionEvent event) {
        return isNearTouch(event.getX(), event.getY());
    }

    public final boolean hasTouchDown() {
        return lastTouchX != -1f && lastTouchY != -1f;
    }

    /**
     * Recurses through parents until one is a ListView. A result of -1 from getPositionForView
     * means v is not a row of that list, and no tap is reported.
     */
    public final void dispatchItemTap(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent == null) {
            return;
        }
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int pos = listView.getPositionForView(v);
            if (pos != -1) {
                onItemTapped(listView, pos);
            }
        } else {
            dispatchItemTap(parent);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasTouchDown() && !isNearLastTouch(event)) {
                    lastTouchX = -1f;
                    lastTouchY = -1f;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isTapCandidate(event)) {
                    dispatchItemTap(v);
                }
                break;
        }
        return true;
    }
}
