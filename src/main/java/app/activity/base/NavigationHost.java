package app.activity.base;

import utils.BackPressAction;

/**
 * Defines navigation specific hooks.
 */
public interface NavigationHost {

    /**
     * Defines how the activity reacts to back press events.
     *
     * @return the back press action
     */
    default BackPressAction backPressAction() {
        // Hosts that do not override this get the standard back behaviour.
        return BackPressAction.defaultAction();
    }

    /**
     * Finishes the web app activity. Does nothing by default.
     */
    default void finishWebAppActivity() {
    }
}
