/*
 * Saves and restores the scroll position of one view. A ScrollControlListView is stored as one row
 * position under viewport_position, and a ScrollView as x and y pixel offsets under
 * viewport_position_x and viewport_position_y. The save and restore methods skip any other view
 * type. The same keys are written to either an Intent or a Bundle, and restoreViewport reads them
 * back from a Bundle.
 */
package app.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import app.shared.ui.table.ScrollControlListView;

public class ScrollPositionHelper {

  public final View view;

  public ScrollPositionHelper(View view2remember) {
    view = view2remember;
  }

  public void restoreViewport(Bundle restoreState) {
    if (restoreState == null) {
      return;
    }
    if (view instanceof ScrollControlListView) {
      // A missing key reads as 0, so 0 means nothing to restore and the list is left as it is; a
      // real position of 0 is skipped too.
      int lastViewport = restoreState.getInt("viewport_position");
      if (lastViewport != 0) {
        ((ScrollControlListView) view).setViewportPosition(lastViewport);
      }
    } else if (view instanceof ScrollView){
      ScrollView v = (ScrollView)view;
      int lastViewportX = restoreState.getInt("viewport_position_x");
      int lastViewportY = restoreState.getInt("viewport_position_y");
      // Scrolls only if at least one offset is non-zero.
      if(lastViewportX != 0 || lastViewportY != 0) {
        v.scrollTo(lastViewportX, lastViewportY);
      }
    }
  }

  public void saveViewportToIntent(Intent data) {
    if (data == null) {
      return;
    }
    if (view instanceof ScrollControlListView) {
      int cp = currentViewportPosition();
      data.putExtra("viewport_position", cp);
    } else if (view instanceof ScrollView) {
      ScrollView scrollView = (ScrollView) view;
      int cpX = scrollView.getScrollX();
      int cpY = scrollView.getScrollY();
      data.putExtra("viewport_position_x", cpX);
      data.putExtra("viewport_position_y", cpY);
    }
  }

  public void saveViewportToBundle(Bundle bundle) {
    if (bundle == null) {
      return;
    }
    if (view instanceof ScrollControlListView) {
      int cp = currentViewportPosition();
      bundle.putInt("viewport_position", cp);
    }
    else if (view instanceof ScrollView) {
      ScrollView scrollView = (ScrollView) view;
      int cpX = scrollView.getScrollX();
      int cpY = scrollView.getScrollY();
      bundle.putInt("viewport_position_x", cpX);
      bundle.putInt("viewport_position_y", cpY);
    }
  }

  /**
   * Casts unconditionally, so call this only when the view is a ScrollControlListView. A position
   * saved by the list takes precedence over the first visible row.
   */
  public int currentViewportPosition() {
    ScrollControlListView list = (ScrollControlListView) view;
    Integer savedPosition = list.getSavedPosition();

    return savedPosition == null ? list.getFirstVisiblePosition() : savedPosition;
  }
}
