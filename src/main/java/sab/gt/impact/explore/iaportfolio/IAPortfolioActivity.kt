/*
 * Hosts an IAPortfolioFragment in a themed REST web app activity that is not a navigation root and
 * has no trade launchpad, with its own custom title layout.
 */
package sab.gt.impact.explore.iaportfolio

import android.os.Bundle
import android.widget.ImageView
import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity
import sab.gt.app.R

class IAPortfolioActivity : RestWebAppActivity<IAPortfolioFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // The listener is attached only when both the toolbar and the close button exist, and
        // tapping that button finishes the activity.
        val closeButton = twsToolbar?.findViewById<ImageView>(R.id.ia_close_button)
        closeButton?.setOnClickListener {
            finish()
        }
    }

    override fun createFragment() = IAPortfolioFragment().apply {
        // The fragment gets the launching intent's extras as its arguments, so any web app params
        // the caller put there reach it.
        arguments = intent.extras
    }

    override fun isNavigationRoot() = false
    override fun enableImpactTradeLaunchpad() = false
    override fun supportsTheming() = true
    override fun customTitleLayoutId() = R.layout.impact_window_title_ia_portfolio
}
