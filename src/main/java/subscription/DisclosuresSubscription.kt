/*
 * Sets up the disclosures web page subscription with RestWebAppInitDataLogic of type DISCLOSURES
 * built from rawParams; the overridden hooks turn off the toolbar, SSO, the session id and the
 * dark mode flag.
 */
package subscription

import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.web.WebAppParams
import webdriver.RestWebAppType

class DisclosuresSubscription(
    key: SubscriptionKey,
    initData: WebAppParams,
) : RestWebAppSubscription(key, initData) {

    /**
     * Each call returns a new anonymous logic object bound to this subscription.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic = object : RestWebAppInitDataLogic(
        this,
        RestWebAppType.DISCLOSURES,
        rawParams,
    ) {
        override fun showsToolbar() = false

        // The flags without a RestWebAppUrlLogic hook are this page's own settings.
        fun requiresAccount() = false

        fun allowsExternalLinks() = false

        override fun requiresSso() = false

        fun reloadsOnResume() = false

        override fun addSessionId() = false

        override fun addDarkModeFlag() = false

        fun keepsWebViewAlive() = false

        fun loggerName() = "DisclosuresSubscription.CombinatorLinkRequesterURLLogic"
    }

    override fun loggerName() = "DisclosuresSubscription"
}
