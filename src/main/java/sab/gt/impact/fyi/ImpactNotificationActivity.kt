/*
 * Hosts the impact notification fragment, which gets the intent extras as its arguments, with a
 * back-arrow title, no nav menu and no trade launchpad.
 */
package sab.gt.impact.fyi

import android.os.Bundle
import sab.gt.activity.fyi.BaseNotificationActivity
import sab.gt.app.R

class ImpactNotificationActivity : BaseNotificationActivity<ImpactNotificationFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val twsToolbars = twsToolbars
        // Every toolbar gets the listener, so the back arrow on any of them runs onBackPressed.
        for (toolbar in twsToolbars) {
            toolbar.navigationView?.setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun createFragment() = ImpactNotificationFragment().apply {
        arguments = intent.extras
    }

    override fun enableImpactTradeLaunchpad() = false

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back
}
