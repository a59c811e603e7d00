/*
 * A single-fragment activity that hosts a notification pager fragment from the subclass. It passes
 * FYI updates, new intents and startup failures on to that fragment, and titles the window with
 * the fragment's title.
 */
package sab.gt.activity.fyi;

import android.content.Intent;

import app.activity.base.BaseActivity;
import app.activity.base.BaseSingleFragmentActivity;

/** Base activity showing the notification pages */
public abstract class BaseNotificationActivity<T extends BaseNotificationFragment> extends BaseSingleFragmentActivity<T> {
    @Override public boolean showHeaderFyiButton() { return false; }
    @Override public abstract T createFragment();
    @Override public boolean supportsWideScreen() { return true; }
    @Override public boolean supportsTheming() { return true; }

    /**
     * The toolbar navigation view is refreshed whenever the FYI set changes.
     */
    @Override public void onFyisUpdated() { BaseActivity.updateToolbarNavigationView(this); }

    /** The title bar shows the page's title (BaseNotificationFragment.getTitle), as the root screen shows its pages'. */
    @Override public void setupHeader() {
        final BaseNotificationFragment notification = fragment();
        if (notification != null) setTitle(notification.getTitle());
    }

    @Override public void onNewIntentGuarded(Intent intent) {
        // update fragment when new FYI is received
        final BaseNotificationFragment notification = fragment();
        // The extras of the new intent reach the pager fragment, which passes them to its FYI list
        // page, if it has one.
        if (notification != null) notification.fyiUpdateArrived(intent.getExtras());
    }

    @Override public void dismissPageConfigurationDialog() {}

	/**
	 * If no fragment exists yet, the static variant still checks this activity's launch intent.
	 */
	@Override public void finishedOnIncorrectStartup() {
        final BaseNotificationFragment fragment = fragment();
        if (fragment != null) fragment.finishedOnIncorrectStartup(); 
        else BaseNotificationFragment.finishedOnIncorrectStartup(this);
    }
}
