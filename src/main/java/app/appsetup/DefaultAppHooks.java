package app.appsetup;

import android.app.Activity;

import shared.app.FyiCounterHandler;

import app.notify2.ContentLimit;

/**
 * Default hooks: notifications are ignored and no activity is supported.
 */
public class DefaultAppHooks extends FyiCounterHandler {
    /** Notifications are ignored (no base hook delivers them here). */
    public void onNotification(final ContentLimit contentLimit) {

    }

    /** No activity shows the FYI prompt under these hooks (the shutdown platform's). */
    @Override
    public boolean tryShow(Activity activity) {
        return false;
    }
}
