/*
 * Base for fundamentals web sections that the user can customize. Its subscription's URL logic
 * adds allowCustomize=1 to the customize parameters. processUrl catches incoming page actions:
 * those that handleUrlLocally accepts, and "open_customize_menu", which calls the subclass's
 * openCustomizeMenu. Every other action goes on to the parent's processUrl. Subclasses supply both
 * openCustomizeMenu and the factory that returns their own SubsT subscription.
 */
package sab.gt.activity.contractdetails4.section

import control.Record
import org.json.JSONObject
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams

abstract class ContractDetails4FundamentalsCustWebappFragment<SubsT : ContractDetails4FundamentalsCustWebappFragment.CustomizableSubscription>
    : ContractDetails4FundamentalsWebappFragment() {

    abstract class CustomizableSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mgr: ContractDetails4SectionFragLogic,
        withFx: Boolean) : ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription(subscriptionKey, sectionDescriptor, record, mgr, withFx) {

        override fun createUrlLogic(): RestWebAppUrlLogic {
            return CustomizeUrlLogic()
        }

        /**
         * handleUrlLocally is checked first, so it wins over the customize action. Both handled
         * cases return null, and any other action, null included, gets the parent's result.
         */
        override fun processUrl(message: JSONObject, action: String?): String? {
            if (handleUrlLocally(action)) {
                return null
            } else if (action == "open_customize_menu") {
                openCustomizeMenu()
                return null
            }
            return super.processUrl(message, action)
        }

        abstract fun openCustomizeMenu()

        inner class CustomizeUrlLogic : SubscriptionUrlLogic() {

            // The flag is appended to the builder that super returns, so the base customize
            // parameters come first and allowCustomize=1 comes after them.
            override fun appendCustomizeParam(params: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                return UrlParams.appendParam(super.appendCustomizeParam(params), "allowCustomize", 1L)
            }
        }

        companion object
    }

    /**
     * This is abstract again with return type SubsT, so each concrete fragment must build its own
     * subscription type.
     */
    abstract override fun createSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, mgr: ContractDetails4SectionFragLogic, section: ContractDetails4SectionDescriptor,
                                                     record: Record, fx: Boolean): SubsT
}
