/*
 * Hosts the receipt fragment on a single-fragment screen and passes it the launching intent's
 * extras as its arguments, so the JSON strings set by the history list reach it. The navigation
 * menu, trade launchpad and wide-screen layout are turned off, and the toolbar's navigation view
 * closes the screen.
 */
package sab.gt.activity.cynefen

import android.os.Bundle

import app.compat.AndroidResources

import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R

class ImpactCarbonTransactionReceiptActivity : BaseSingleFragmentActivity<ImpactCarbonTransactionReceiptFragment?>() {
    override fun createFragment(): ImpactCarbonTransactionReceiptFragment {
        val fragment = ImpactCarbonTransactionReceiptFragment()
        // The arguments are the intent extras as they are, so the receipt keys pass straight
        // through.
        fragment.arguments = intent.extras
        return fragment
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_privacy_back
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        twsToolbar?.navigationView?.setOnClickListener {
            finish()
        }
        twsToolbar?.setTitleText(AndroidResources.getString(R.string.TRANSACTION_STATUS))
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return false
    }
}
