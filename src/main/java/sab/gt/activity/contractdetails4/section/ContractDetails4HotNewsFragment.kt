/*
 * Shows a contract-details section as a REST web app in a wrap-content web view, with a container
 * that hides itself. The fragment creates one HotNewsSubscription per subscription key. That
 * subscription supplies a URL logic whose URL is built by the base ContractDetailsUrlLogic for
 * section code "CD", using a conid passed through ContractDetailsActUtils.resolveConidEx, and then
 * gets compact=true appended. The subscription also shows or hides the host's content view.
 */
package sab.gt.activity.contractdetails4.section

import control.Record
import app.activity.contractdetails.ContractDetailsActUtils
import app.activity.contractdetails.ContractDetailsUrlLogic
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import webdriver.WebAppType

class ContractDetails4HotNewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4HotNewsFragment.HotNewsSubscription>() {

    override fun loggerName(): String {
        return "ContractDetails4HotNewsFragment"
    }

    /**
     * Returning false keeps this section out of focus handling.
     */
    override fun focusable(): Boolean {
        return false
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_HideContainer
    }

    /**
     * The web view layout wraps its content, so the section's height follows the page.
     */
    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_wrap_content
    }

    /* ContractDetails4BaseWebappFragment */
    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        reconnect: Boolean,
    ): HotNewsSubscription {
        // The subscription's constructor takes its arguments in a different order from this
        // method: sectionDescriptor and record come before fragLogic. Keep that in mind when
        // changing either signature.
        return HotNewsSubscription(key, sectionDescriptor, record, fragLogic, reconnect)
    }

    class HotNewsSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        reconnect: Boolean,
    ) : ContractDetails4BaseWebappFragment.ContractDetails4Subscription(
        key, sectionDescriptor, record, fragLogic, reconnect
    ) {
        override fun loggerName(): String {
            return "HotNewsSubscription"
        }

        override fun createUrlLogic(): RestWebAppUrlLogic {
            return HotNewsUrlLogic(webAppParams)
        }

        override fun setContentVisible(visible: Boolean) {
            // webDrivenHost() can return null, and then null is passed to setVisibleOrGone in
            // place of the content view.
            val hostView = webDrivenHost()
            BaseUIUtil.setVisibleOrGone(hostView?.contentView(), visible)
        }

        /**
         * This is an inner class so that getConid can reach the enclosing subscription's logger,
         * record and isSectionFlagsEnabled. The subscription itself is passed to the base URL
         * logic as its second argument.
         */
        private inner class HotNewsUrlLogic(params: WebAppParams) : ContractDetailsUrlLogic(params, this@HotNewsSubscription) {
            override fun getSectionCode(): String {
                return "CD"
            }

            override fun getConid(): Int? {
                // The conid comes from the base (init data) via resolveConidEx: the underlying's
                // when section flags are enabled (options, futures options).
                return ContractDetailsActUtils.resolveConidEx(
                    this@HotNewsSubscription.logger(),
                    this@HotNewsSubscription.record,
                    super.getConid(),
                    this@HotNewsSubscription.isSectionFlagsEnabled
                )
            }

            /**
             * Returning true turns the section on unless something else disables it.
             */
            override fun isEnabledByDefault(): Boolean {
                return true
            }

            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                // Any URLComposeException from the base composition propagates unchanged, and in
                // that case compact is not appended.
                val url = super.composeURL(holder)
                UrlParams.appendParam(url, "compact", true)
                return url
            }
        }
    }

}
