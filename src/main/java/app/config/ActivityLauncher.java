/*
 * Starts a screen for an activity, either by class or by a bulletin predicate, with a handler for
 * its events; start is an alias that only forwards to launch.
 */
package app.config;

import android.app.Activity;

import utils.BulletinPredicate;
import app.shared.activity.base.ActivityEventHandler;

/**
 * Starts activities with an event handler; PlatformBridge2 holds the implementation.
 */
public interface ActivityLauncher {
    void launch(Activity activity, Class type, ActivityEventHandler handler);

    void launchWithCriteria(Activity activity, BulletinPredicate criteria, ActivityEventHandler handler);

    default void start(Activity activity, Class type, ActivityEventHandler handler) {
        launch(activity, type, handler);
    }
}
