/*
 * Hosts one DividendsFragment built from the launching intent's extras, inside a collapsible
 * toolbar titled with the contract's display name. The toolbar's expanded state is written to the
 * saved-state bundle under "toolbar_expanded" and read back on recreation.
 */
package sab.gt.impact.dividends

import android.os.Bundle
import app.compat.AndroidResources
import app.activity.base.BaseActivity
import app.activity.base.BaseFragmentActivity
import app.activity.base.BaseSingleFragmentActivity
import app.activity.contractdetails.ContractDetailsState
import sab.gt.app.R
import app.shared.ui.TwsToolbar

class DividendsActivity : BaseSingleFragmentActivity<DividendsFragment>() {
    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_impact_dividend_collapsible

    /**
     * The extras bundle must be present, or the !! throws; the fragment copies it into its own
     * arguments.
     */
    override fun createFragment() = DividendsFragment.newInstance(intent.extras!!)

    override fun onCreateGuarded(iSave: Bundle?) {
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(iSave)

        // The extras are read again here so that ContractDetailsState can supply the display name
        // used in the toolbar titles.
        val extras = requireNotNull(intent.extras) { "Activity has no extras in bundle" }
        val contractDetailsState = ContractDetailsState(extras, false)

        twsToolbars.forEach { twsToolbar: TwsToolbar ->
            twsToolbar.getNavigationView()?.setOnClickListener { onBackPressed() }
            twsToolbar.setTitleText(
                AndroidResources.getFormattedString(
                    R.string.DIVIDEND_HISTORY_TITLE,
                    contractDetailsState.displayName
                )
            )
        }

        // This is null on a first launch with no saved bundle; after recreation it is the saved
        // flag, or true if the key is absent.
        val initialExpanded = iSave?.getBoolean("toolbar_expanded", true)

        setBehaviors(BaseFragmentActivity.ToolbarBehavior.SHRINK, true, initialExpanded)
    }

    override fun onSaveInstanceStateGuarded(iSave: Bundle?) {
        super.onSaveInstanceStateGuarded(iSave)
        // With no collapser, nothing is saved, so the next creation falls back to the default
        // expanded state.
        val expanded = twsToolbarCollapser?.isExpanded ?: return
        iSave?.putBoolean("toolbar_expanded", expanded)
    }

    override fun supportsTheming() = true

    override fun enableImpactTradeLaunchpad(): Boolean = false
}
