/*
 * Hosts the close-currencies screen as an activity wrapping an ImpactCloseCurrenciesFragment, and
 * picks its layouts and toolbar behaviour by whether the allocation holder reports a single
 * account. The companion start method launches it for a result under RequestCodes.CLOSE_CURRENCIES
 * and puts the order origin in the intent; createFragment then hands the intent extras to the
 * fragment as its arguments. A ToolbarSheetController built from this activity follows the
 * lifecycle: it restores state in onCreateGuarded, shows default sheets on resume, and is called
 * again on pause and destroy. The toolbar's expanded flag is saved under "toolbar_expanded" and
 * read back when the behaviours are set.
 */
package sab.gt.impact.converter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import control.Control
import app.activity.base.BaseActivity
import app.activity.base.BaseFragmentActivity
import app.activity.base.CollapseController
import sab.gt.activity.converter.BaseCloseCurrenciesActivity
import sab.gt.app.R
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.shared.util.OrderPolicy
import app.shared.util.RequestCodes
import text.Logger

class ImpactCloseCurrenciesActivity : BaseCloseCurrenciesActivity<ImpactCloseCurrenciesFragment>(), ToolbarSheetController.ToolbarHost {

    private val logic = ToolbarSheetController(this)

    companion object {
        fun start(activity: BaseActivity<*>?, orderOrigin: String?) {
            // Returns without launching when CollapseController reports that the given activity is
            // already of this class.
            if (CollapseController.isActivityOfClass(activity, ImpactCloseCurrenciesActivity::class.java)) return

            val intent = Intent(activity, ImpactCloseCurrenciesActivity::class.java)
            // The fragment reads this same key back from its arguments when it opens the
            // close-currency bottom sheet.
            intent.putExtra("sab.gt.act.contractdetails.orderOrigin", orderOrigin)

            RoRwSwitchLogic.startActivityWithCode(activity!!, intent, RequestCodes.CLOSE_CURRENCIES)
        }
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false
    override fun allowShowNavMenu(): Boolean = false

    override fun createFragment(): ImpactCloseCurrenciesFragment = ImpactCloseCurrenciesFragment().apply {
        // Copying all the intent extras is how the order origin reaches the fragment without any
        // other wiring.
        arguments = intent.extras
    }
    /**
     * Single-account users get the base class layout, and any other allocation gets the
     * multi-account layout.
     */
    override fun layout(): Int {
        return when {
            // Ordinary accounts share this layout.
            Control.getInstance().allocationHolder.isSingleAccount() -> super.layout()
            else -> R.layout.close_currencies_multi_acc
        }
    }

    override fun customTitleLayoutId(): Int {
        return when {
            // Ordinary accounts share this layout.
            Control.getInstance().allocationHolder.isSingleAccount() -> R.layout.window_title_impact_close_currencies
            else -> R.layout.window_title_impact_close_currencies_multi_acc
        }
    }
    fun closePositionMode(): Boolean = true

    override fun logger(): Logger = super<BaseCloseCurrenciesActivity>.logger()

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun activity(): ImpactCloseCurrenciesActivity = this

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Special layout for Ordinary Accounts.
        if (Control.getInstance().allocationHolder.isSingleAccount()) {
            // This is set before the super call, so the base setup already sees the IMPACT
            // container type.
            setRootContainerType(BaseActivity.ContainerType.IMPACT)
        }

        super.onCreateGuarded(savedInstanceState)

        // This runs after super, so the base setup is finished before the controller state is
        // restored.
        logic.restoreState(savedInstanceState)

        // Left menu button.
        twsToolbars.forEach { toolbar ->
            toolbar.getNavigationView()?.setOnClickListener {
                // The navigation icon acts as back and closes this screen, which fits with
                // allowShowNavMenu returning false.
                onBackPressed()
            }
        }

        val toolbarBehavior =
            when {
                // Ordinary accounts share this layout, use full collapse/expand toolbar logic.
                Control.getInstance().allocationHolder.isSingleAccount() -> BaseFragmentActivity.ToolbarBehavior.SHRINK

                // Keep the toolbar visible, prevent expand/collapse.
                else -> BaseFragmentActivity.ToolbarBehavior.NONE
            }

        // With no saved state the toolbar starts expanded. After a restore, the value written by
        // onSaveInstanceStateGuarded is used, so a toolbar saved as collapsed passes false here.
        setBehaviors(toolbarBehavior, true, savedInstanceState?.getBoolean("toolbar_expanded", true))

        findViewById<TextView>(R.id.watermark_text).apply {
            BaseUIUtil.setHeaderText(this)
        }

        // Inflate the extra bottom button.
        findViewById<View>(R.id.extraBottomView).let {
            (it as ViewStub).apply {
                // The layout must be set before inflate(), and a ViewStub can be inflated only
                // once.
                layoutResource = R.layout.impact_close_currencies_extra_button
                inflate()
            }
        }

        findViewById<View>(R.id.convert_currency_faq_source).apply {
            // The FAQ link is shown only when OrderPolicy.isMobileOnly() is true. Otherwise it is
            // GONE and takes up no space.
            visibility = if (OrderPolicy.isMobileOnly()) View.VISIBLE else View.GONE

            setOnClickListener {
                LinksUtils.openFaqByIndex("all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER)
            }
        }
    }

    override fun onDestroyGuarded() {
        logic.onStop()
        super.onDestroyGuarded()
    }

    override fun onPause() {
        super.onPause()

        logic.onDestroy()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        logic.showDefaultSheets()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)

        // When there is no collapser, nothing is written, and onCreateGuarded then falls back to
        // an expanded toolbar.
        twsToolbarCollapser?.isExpanded()?.apply {
            outState?.putBoolean("toolbar_expanded", this)
        }
    }
}
