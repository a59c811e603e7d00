/*
 * Declares a single callback method, onDismiss, that takes nothing and returns nothing.
 */
package app.shared.util;

public interface DismissCallback
{
  public void onDismiss();
}
