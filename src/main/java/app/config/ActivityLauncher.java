package app.config;

import android.app.Activity;

import utils.BulletinPredicate;

import app.shared.activity.base.ActivityEventHandler;

/**
 * Launches a target class, or a target chosen by predicate, and reports events to the handler.
 */
public interface ActivityLauncher {
    void launch(Activity current,
                Class target,
                ActivityEventHandler handler);

    void launchFiltered(Activity a,
                        BulletinPredicate pred,
                        ActivityEventHandler handler);
}
