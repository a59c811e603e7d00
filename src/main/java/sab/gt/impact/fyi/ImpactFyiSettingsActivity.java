/*
 * Single-fragment host for the FYI settings screen that will not stay open for a read-only
 * account. On both create and resume it finishes itself when the account is read-only and hands an
 * intent for its own class to the read/write switch logic to relaunch.
 */
package sab.gt.impact.fyi;

import shared.app.BaseClient;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import app.activity.base.ActivityHost;
import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;

public class ImpactFyiSettingsActivity extends BaseSingleFragmentActivity {
    @Override
    public ActivityHost createFragment() {
        return new ImpactFyiSettingsFragment();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // This check runs after super.onCreateGuarded; finish() comes before relaunch so the
        // current instance is already closing when the replacement intent is handed over.
        if (BaseClient.isReadOnlyAccount()) {
            finish();
            roRwSwitchLogic().relaunch(new Intent(this, getClass()));
        }
        // Routes the toolbar navigation icon to onBackPressed; this line also runs in the
        // read-only branch after finish().
        getTwsToolbar().getNavigationView().setOnClickListener(view -> onBackPressed());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onResumeGuarded() {
        // This override does not call super, so on resume only the read-only check runs.
        if (BaseClient.isReadOnlyAccount()) {
            finish();
            roRwSwitchLogic().relaunch(new Intent(this, getClass()));
        }
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
