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

    override fun createUrlLogic(): RestWebAppUrlLogic = object : RestWebAppInitDataLogic(
        subscription = this,
        type = RestWebAppType.DISCLOSURES,
        params = rawParams,
    ) {
        override fun showsToolbar() = false

        override fun requiresAccount() = false

        override fun allowsExternalLinks() = false

        override fun requiresSsoToken() = false

        override fun reloadsOnResume() = false

        override fun appendsSessionParams() = false

        override fun supportsDarkTheme() = false

        override fun keepsWebViewAlive() = false

        override fun loggerName() = "DisclosuresSubscription.CombinatorLinkRequesterURLLogic"
    }

    override fun loggerName() = "DisclosuresSubscription"
}
