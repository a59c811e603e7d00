/*
 * Subscribes to the carbon offsets REST web app for an account, with an inner URL logic that is
 * always enabled and supported. It reports a session token only when the subscription's raw params
 * carry non-empty display rules.
 */
package app.carbon

import account.Account
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.web.WebAppParams
import webdriver.RestWebAppType

class CyneFenWebApp(key: SubscriptionKey, params: WebAppParams?, account: Account?) : RestWebAppSubscription(key, params) {
    init {
        setAccount(account)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic { return CyneFenUrlLogic(rawParams) }

    /**
     * An inner class, so it can read the outer subscription's rawParams and not only the params
     * passed to its own constructor.
     */
    inner class CyneFenUrlLogic(params: WebAppParams?) : RestWebAppInitDataLogic(this@CyneFenWebApp, RestWebAppType.CARBON_OFFSETS, params) {
        override fun unsupportedMessage(account: Account): String { return "unsupported" }
        public override fun isEnabled(): Boolean { return true }
        /**
         * Null params and null or empty display rules both give false.
         */
        override fun hasSessionToken(): Boolean { return !this@CyneFenWebApp.rawParams?.getDisplayRules().isNullOrEmpty() }
        public override fun isSupported(): Boolean { return true }

    }
}
