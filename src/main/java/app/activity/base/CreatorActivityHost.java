/*
 * Lets a host state whether it needs the activity that created it and receive that activity.
 */
package app.activity.base;

import android.app.Activity;

public interface CreatorActivityHost {

  boolean requireCreatorActivity();

  void creatorActivity(Activity creator);
}
