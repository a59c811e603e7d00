/*
 * Defines the Fundamentals Main webapp section, a customizable fundamentals fragment whose
 * subscription opens the web section editor. The fragment creates that subscription type through
 * its factory override. It marks the section as not focusable and supplies its own webview layout
 * resource.
 */
package sab.gt.activity.contractdetails4.section

import control.Record

import sab.gt.activity.contractdetails4.ContractDetails4Actions
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription

/**
 * The fragment class for the Fundamentals - Main webapp screen.
 */
class ContractDetails4FundamentalsMainWebappFragment : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsMainWebappFragment.FundamentalsMainSubscription>() {
    /**
     * The class for the Fundamentals - Main webapp subscriptions.
     */
    class FundamentalsMainSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic: ContractDetails4SectionFragLogic, compact: Boolean) : ContractDetails4FundamentalsCustWebappFragment.CustomizableSubscription(key, sectionDescriptor, record, fragLogic, compact) {

        override fun loggerName(): String = "ContractDetails4FundamentalsMainWebappSubscription"

        /**
         * Resolves the activity through the host's activityIfSafe; when either the host or the
         * activity is missing, it logs and opens nothing.
         */
        override fun openCustomizeMenu() {
            val activity = activityHost()?.activityIfSafe
            if (activity != null) {
                // The editor is always opened for FUNDAMENTALS_MAIN with the CUSTOMIZE_QUOTE
                // title, whatever descriptor this subscription was built with.
                ContractDetails4Actions.openWebSectionEditor(activity, R.string.CUSTOMIZE_QUOTE, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN)
            } else {
                logger().err(".openCustomizeMenu can't open editor. Activity is null")
            }
        }
    }

    /**
     * Factory override returning the Main subscription type; note that the constructor takes
     * record before fragLogic, unlike this method's parameter order.
     */
    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, compact: Boolean): FundamentalsMainSubscription {
        return FundamentalsMainSubscription(key, sectionDescriptor, record, fragLogic, compact)
    }

    /**
     * Returns false, so this section reports itself as not focusable.
     */
    override fun focusable(): Boolean = false

    override fun loggerName(): String = "ContractDetails4FundamentalsMainWebappFragment"

    /**
     * Supplies the wrap-content webview layout used to host this section's webapp.
     */
    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_wrap_content
    }
}
