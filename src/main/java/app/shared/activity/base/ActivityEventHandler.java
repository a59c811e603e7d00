package app.shared.activity.base;

import android.app.Activity;

public interface ActivityEventHandler {

    /**
     * Called with the activity and whether it is now visible.
     */
    void onActivityStateChanged(Activity activity, boolean isVisible);

    boolean isActivityReady(Activity activity);

}
