package ui;

import android.app.Activity;

import app.config.AppServices;

/**
 * The activity currently in front, as the app services track it (null when none is).
 */
public class ActivityTracker {

    public static Activity getCurrentActivity() {
        return AppServices.currentActivity();
    }
}
