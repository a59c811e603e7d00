/*
 * Declares a single callback that is handed a Runnable when navigating away.
 */
package app.galmeria;

public interface NavigateAwayListener {
  void navigateAway(Runnable callback);
}
