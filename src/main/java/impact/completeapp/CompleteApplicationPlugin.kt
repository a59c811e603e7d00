/*
 * Adapts the base activity controller by supplying an ImpactNavMenu and by choosing, when a
 * feature intro is due, between the complete-application bottom sheet and the activity's own
 * feature-intro check. The companion's helpers swap the toolbar's tool views for a chooser panel
 * built from a layout. Each panel carries a string tag, and the helpers skip insertion when a view
 * with that tag is already in the toolbar, so repeated calls don't stack panels.
 */
package impact.completeapp

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import app.compat.AndroidResources
import app.alerts.DialogFactory
import app.impact.ImpactNavMenu
import app.activity.base.BaseActivity
import app.activity.base.BaseActivityController
import app.activity.base.ToolbarHost
import app.activity.navmenu.AbstractNavMenu
import sab.gt.app.R
import sab.gt.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog

open class CompleteApplicationPlugin(activityInterface: BaseActivityController.ActivityHost) :
    BaseActivityController(activityInterface) {


    override fun createNavMenuFragment(dummy: View?, activity: BaseActivity<*>): AbstractNavMenu {
        return ImpactNavMenu(dummy, activity)
    }

    override fun showFeatureIntroActivity(activity: Activity) {
        // The bottom sheet takes priority whenever canBeShown() is true; if the activity is then
        // not a FragmentActivity, nothing is shown at all and the feature-intro check is skipped
        // too.
        if (ImpactCompleteApplicationBottomSheetDialog.canBeShown()) {
            if (activity is FragmentActivity) {
                ImpactCompleteApplicationBottomSheetDialog.displayIfNeeded(activity.supportFragmentManager, R.string.IMPACT_COMPLETEAPP_HEADLINE_1)
            }
        } else {
            if (activity is DialogFactory.FeatureIntroHost) {
                activity.checkFeatureIntro()
            }

        }
    }

    companion object ToolbarPanels {

        fun showAccountChooser(host: ToolbarHost?) {
            // A null host makes this a no-op through the safe call; the panel is as wide as the
            // impact_account_chooser_width dimension and has no margins.
            host?.addToolbarPanel(
                "acc_chooser",
                R.layout.impact_account_chooser_panel,
                AndroidResources.getDimensionPixels(R.dimen.impact_account_chooser_width),
                0, 0
            )
        }

        fun showExchangeChooser(host: ToolbarHost?) {
            // Uses the same width as the account chooser, but adds an end margin of impact_s
            // pixels.
            host?.addToolbarPanel(
                "exchange_chooser",
                R.layout.impact_exchange_chooser_panel,
                AndroidResources.getDimensionPixels(R.dimen.impact_account_chooser_width),
                0,
                AndroidResources.getDimensionPixels(R.dimen.impact_s)
            )
        }

        // Replaces the toolbar tools with the panel, unless a view with this tag is already there.
        private fun ToolbarHost.addToolbarPanel(
            tag: String,
            @LayoutRes resId: Int,
            width: Int,
            startMargin: Int,
            endMargin: Int
        ) {

            val existingViews = findViewInToolbar(tag)
            if (existingViews.isEmpty()) {

                // Clearing first means the panel replaces the current tools rather than sitting
                // beside them.
                clearToolbarToolViews()

                // The tag passed here is what findViewInToolbar matches on a later call, which
                // keeps that call from adding a second panel.
                addToolbarCustomToolView(
                    resId,
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    startMargin,
                    endMargin,
                    Gravity.END,
                    tag
                )

                // Refreshes only after a panel was actually added; the early-out path leaves the
                // toolbar untouched.
                refreshToolbar()
            }
        }
    }


}
