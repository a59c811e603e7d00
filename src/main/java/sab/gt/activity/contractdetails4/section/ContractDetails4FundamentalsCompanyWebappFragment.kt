/*
 * Company fundamentals section, a customizable fundamentals web app. Its CompanySubscription opens
 * the web section editor when the page sends the "open_customize_menu" action, which
 * CustomizableSubscription.processUrl catches. The editor gets the CUSTOMIZE_COMPANY title and the
 * FUNDAMENTALS_COMPANY descriptor.
 */
package sab.gt.activity.contractdetails4.section

import control.Record
import sab.gt.activity.contractdetails4.ContractDetails4Actions
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription

class ContractDetails4FundamentalsCompanyWebappFragment : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsCompanyWebappFragment.CompanySubscription>() {

    class CompanySubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mgr: ContractDetails4SectionFragLogic,
        withFx: Boolean) : ContractDetails4FundamentalsCustWebappFragment.CustomizableSubscription(subscriptionKey, sectionDescriptor, record, mgr, withFx) {

        override fun loggerName() = "ContractDetails4FundamentalsCompanyWebappSubscription"

        /**
         * A usable activity is needed from the bound fragment. If there is no fragment, or
         * activityIfSafe gives null, the error is logged and no editor opens.
         */
        override fun openCustomizeMenu() {
            val activity = fragment?.activityIfSafe
            if (activity != null) {
                ContractDetails4Actions.openWebSectionEditor(activity, R.string.CUSTOMIZE_COMPANY, ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY)
            } else {
                logger().err(".openCustomizeMenu can't open editor. Activity is null")
            }
        }
    }

    /**
     * The base fragment calls this factory, and the arguments are reordered to fit the
     * CompanySubscription constructor.
     */
    override fun createSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, mgr: ContractDetails4SectionFragLogic, section: ContractDetails4SectionDescriptor, record: Record, fx: Boolean): CompanySubscription {
        return CompanySubscription(subscriptionKey, section, record, mgr, fx)
    }

    override fun loggerName() = "ContractDetails4FundamentalsCompanyWebappFragment"
}
