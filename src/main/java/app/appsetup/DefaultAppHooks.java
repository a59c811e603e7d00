package app.appsetup;

import android.app.Activity;

import shared.app.FyiCounterHandler;

import app.notify2.ContentLimit;

/**
 * Default hooks: notifications are ignored and no activity is supported.
 */
public class DefaultAppHooks extends FyiCounterHandler {
    @Override
    public void onNotification(final ContentLimit contentLimit) {

    }

    @Override
    public boolean supportsActivity(Activity activity) {
        return false;
    }
}
