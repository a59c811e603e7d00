package app.shared.fyi;

import app.activity.base.ActivityHost;

/**
 * The notifications screen holding the FYI tab (sab.gt.activity.fyi.BaseNotificationFragment):
 * the pager adapter reads the FYI fragment from it.
 */
public interface FyiFragmentProvider {
    /** The FYI list fragment, or null while it is not created. */
    ActivityHost fyiFragment();
}
