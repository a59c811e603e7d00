package app.activity.base;

import android.view.View;

/** Host that reacts to a fifth click on a view. */
public interface FifthClickHost {
  /**
   * Hosts that react to a fifth click on a given view.
   */
  boolean installFifthClick();

  View fifthClickView();

  void onFifthClick();
}
