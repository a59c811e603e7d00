/*
 * Hosts one LayoutManagerDebugFragment through the base single-fragment activity.
 */
package sab.gt.activity.layoutmanager.debug;

import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;

public final class LayoutManagerDebugActivity extends BaseSingleFragmentActivity<LayoutManagerDebugFragment> {
    @Override
    public LayoutManagerDebugFragment createFragment() {
        return LayoutManagerDebugFragment.Companion.newInstance();
    }

    @Override
    public void onNavMenuClick(View it) {
        // The navigation menu button runs the same back handling as the system back key, ignoring
        // the clicked view.
        onBackPressed();
    }
}
