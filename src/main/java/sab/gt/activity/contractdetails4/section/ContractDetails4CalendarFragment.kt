/*
 * Shows a calendar section as a REST web app with single sign-on and a hidden container, in a
 * webview sized by its content and not focusable. The base fragment gets its subscription from
 * createSubscriptionInstance, which builds a CalendarSubscription. On initialize, that
 * subscription makes the web host's content view visible. Its URL logic asks
 * ContractDetailsActUtils.resolveConidEx for the conid, so the calendar page is loaded for the
 * contract that call picks.
 */
package sab.gt.activity.contractdetails4.section

import control.Record
import app.activity.contractdetails.ContractDetailsActUtils
import app.activity.contractdetails.ContractDetailsAppendUrlLogic
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import webdriver.WebAppType

class ContractDetails4CalendarFragment : ContractDetails4BaseWebappFragment<ContractDetails4CalendarFragment.CalendarSubscription>() {

    class CalendarSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mgr: ContractDetails4SectionFragLogic,
        withFx: Boolean) : ContractDetails4BaseWebappFragment.ContractDetails4Subscription(subscriptionKey, sectionDescriptor, record, mgr, withFx) {

        /**
         * The base initialization runs first, and then the content view is set visible; if
         * webDrivenHost() returns null, null is passed to setVisibleOrGone.
         */
        override fun onInitialize() {
            super.onInitialize()
            val c = webDrivenHost()
            BaseUIUtil.setVisibleOrGone(c?.contentView(), true)
        }

        override fun loggerName(): String = "ContractDetails4CalendarSubscription"

        /**
         * Only getConid is overridden, and the rest of the URL building comes from
         * ContractDetailsAppendUrlLogic. The qualified this refers to the enclosing subscription,
         * because inside the anonymous object a plain this would mean the URL logic.
         */
        override fun createUrlLogic(): RestWebAppUrlLogic {
            return object : ContractDetailsAppendUrlLogic(webAppParams, this@CalendarSubscription) {
                override fun getConid(): Int? {
                    // The calendar's conid: the base's, or the underlying's when section flags are
                    // enabled (resolveConidEx). A null result is passed through.
                    return ContractDetailsActUtils.resolveConidEx(
                        this@CalendarSubscription.logger(),
                        this@CalendarSubscription.record,
                        super.getConid(),
                        this@CalendarSubscription.isSectionFlagsEnabled
                    )
                }
            }
        }
    }

    override fun focusable(): Boolean {
        return false
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_wrap_content
    }

    override fun loggerName() = "ContractDetails4CalendarFragment"

    /**
     * The arguments are reordered for the constructor, which takes the section before the record
     * and the manager last.
     */
    override fun createSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, mgr: ContractDetails4SectionFragLogic, section: ContractDetails4SectionDescriptor,
                                            record: Record, fx: Boolean): CalendarSubscription {
        return CalendarSubscription(subscriptionKey, section, record, mgr, fx)
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO_HideContainer
    }
}
