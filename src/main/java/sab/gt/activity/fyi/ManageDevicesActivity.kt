/*
 * Hosts a ManageDevicesFragment in a single-fragment activity with theming on, the nav menu,
 * header FYI button and launchpad turned off, and a custom title layout.
 */
package sab.gt.activity.fyi

import android.os.Bundle
import android.view.View
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R
import app.shared.ui.TwsToolbar

/**
 * Standalone activity to show the Manage Devices Fragment
 */
class ManageDevicesActivity : BaseSingleFragmentActivity<ManageDevicesFragment?>() {
    override fun supportsTheming(): Boolean {
        return true
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun createFragment(): ManageDevicesFragment {
        return ManageDevicesFragment()
    }

    /**
     * Custom window title for header like buttons hidden
     */
    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_noom_back
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun showHeaderFyiButton(): Boolean {
        return false
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val toolBar: TwsToolbar? = twsToolbar
        if (toolBar != null) {
            // Only when both the toolbar and its navigation view exist is the navigation view
            // wired to onBackPressed, so it behaves like the system back action.
            val view: View? = toolBar.getNavigationView()
            view?.setOnClickListener(View.OnClickListener { v: View? -> onBackPressed() })
        }
    }
}
