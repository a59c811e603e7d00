/*
 * Shows the order status description fragment on a themed, transparent, wide-screen-capable screen
 * with no navigation menu or trade launchpad, where the toolbar's navigation button goes back.
 */
package sab.gt.impact.orders.orderstatus

import android.os.Bundle
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R

class ImpactOrderStatusDescriptionActivity :
    BaseSingleFragmentActivity<ImpactOrderStatusDescriptionFragment>() {

    override fun createFragment() = ImpactOrderStatusDescriptionFragment()

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsWideScreen() = true

    override fun supportsTheming() = true

    override fun isTransparent() = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // The safe calls leave the button unwired if the toolbar or its navigation view is null.
        twsToolbar?.navigationView?.setOnClickListener { onBackPressed() }
    }
}
