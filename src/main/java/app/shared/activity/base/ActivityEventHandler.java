package app.shared.activity.base;

import android.app.Activity;

public interface ActivityEventHandler {

    /**
     * Called with the activity and whether it is now visible.
     */
    default void onActivityStateChanged(Activity activity, boolean isVisible) {
        onCollapsed(activity, isVisible);
    }

    default boolean isActivityReady(Activity activity) {
        return shouldStopAt(activity);
    }

    /** The same event under the name collapse callbacks use. */
    default void onCollapsed(Activity activity, boolean isCollapse) {
    }

    /** The same question under the name collapse callbacks use: stop collapsing at this activity. */
    default boolean shouldStopAt(Activity activity) {
        return false;
    }

}
