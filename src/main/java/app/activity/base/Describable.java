package app.activity.base;

import app.root.RootActivityHolder;

/**
 * Implemented by activities that can describe themselves with a root holder.
 */
public interface Describable
{
  /** Get the description of the activity */

  RootActivityHolder description();
}
