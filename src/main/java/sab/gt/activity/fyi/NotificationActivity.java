/*
 * The concrete notification activity. It builds a NotificationFragment whose arguments are the
 * launching intent's extras, uses an FYI title layout, refreshes the fragment's tabs after FYI
 * updates, and treats the navigation button as back.
 */
package sab.gt.activity.fyi;

import android.view.View;

import sab.gt.app.R;

/** Activity showing the notification pages */
public final class NotificationActivity extends BaseNotificationActivity<NotificationFragment> {
    @Override public int customTitleLayoutId() { return R.layout.window_title_fyi; }

    @Override public NotificationFragment createFragment() {
        final NotificationFragment fragment = new NotificationFragment();
        // The intent extras become the arguments, so keys such as the notification mode reach the
        // pager fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override public void onFyisUpdated() {
        super.onFyisUpdated();
        updateTabs();
    }

    private final void updateTabs() {
        final NotificationFragment notification = fragment();
        if (notification != null) notification.updateTabs();
    }

    @Override public void onNavMenuClick(View view) { onBackPressed(); }
}
