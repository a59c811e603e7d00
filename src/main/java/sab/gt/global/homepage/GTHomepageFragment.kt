/*
 * Picks the homepage title layout and title text from brand and build type, on top of the shared
 * impact homepage.
 */
package sab.gt.global.homepage

import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import sab.gt.app.R
import sab.gt.impact.homepage.BaseImpactHomepageFragment

class GTHomepageFragment : BaseImpactHomepageFragment() {

    override fun getTitleView(): Int {
        // Every branch except the last needs the allocation holder initialized, and before that
        // the root title layout is used. The checks run in order: impact-only, then custom brand,
        // then non-mobile build. For example, an initialized, mobile, non-custom build gives
        // root_screen_title.
        val initialized = Control.getInstance().allocationHolder().isInitialized()
        return if (initialized && AllowedFeatures.isImpactOnly()) {
            R.layout.hsbc_home_screen_title
        } else {
            if (initialized && Control.isCustomBrand()) {
                R.layout.global_trader_wl_home_screen_title
            } else {
                if (initialized && (!Control.isMobileBuild())) {
                    super.getTitleView()
                } else {
                    R.layout.root_screen_title
                }
            }
        }
    }

    override fun getTitle(): String = if (Control.isMobileBuild() && !Control.isCustomBrand()) {
        AndroidResources.getString(R.string.HOMEPAGE)
    } else {
        super.getTitle()
    }

    override fun loggerName(): String = "GTHomepageFragment"
}
