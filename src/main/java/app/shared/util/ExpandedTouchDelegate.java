/*
 * Enlarges the touch targets of several child views from one parent, which a single TouchDelegate
 * can't do. The parent hands each touch to a list of ordinary TouchDelegates, one per child, each
 * built from the child's hit rect grown by the given offsets.
 */
package app.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ExpandedTouchDelegate extends TouchDelegate {

  /**
   * The base delegate gets an empty area so it never claims a touch itself; all handling goes
   * through the list.
   */
  public static final Rect EMPTY_RECT = new Rect();

  public final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

  public ExpandedTouchDelegate(View owner) {
    super(EMPTY_RECT, owner);
  }

  public void addDelegate(final View view, final int top, final int left, final int bottom,
      final int right) {
    // Posting delays reading the hit rect until the view is laid out. The delegate exists only
    // after the runnable runs, and clearDelegates doesn't cancel one still pending.
    view.post(new Runnable() {
      @Override
      public void run() {
        // increase the clickable area
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        // Offsets are added to each edge. For example, top -10, left -10, bottom 10 and right 10
        // widen the area by 10px on every side.
        bounds.right += right;
        bounds.left += left;
        bounds.top += top;
        bounds.bottom += bottom;
        TouchDelegate delegate = new TouchDelegate(bounds, view);
        delegates.add(delegate);
      }
    });
  }

  public void addTouchArea(final View view, Rect area) {
    addDelegate(view, area.top, area.left, area.bottom, area.right);
  }

  public void clearDelegates() {
    delegates.clear();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean res = false;
    float x = event.getX();
    float y = event.getY();

    for (TouchDelegate delegate : delegates) {
      // TouchDelegate can move the event's location when it forwards it, so the original
      // coordinates are restored before each delegate.
      event.setLocation(x, y);
      res |= delegate.onTouchEvent(event);
    }

    return res;
  }
}
