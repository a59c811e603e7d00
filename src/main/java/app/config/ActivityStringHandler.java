/*
 * Callback taking an activity and a string response; AppFacade.getActivityStringHandler supplies
 * it.
 */
package app.config;

import android.app.Activity;

public interface ActivityStringHandler {
    void handleString(Activity activity, String response);
}
