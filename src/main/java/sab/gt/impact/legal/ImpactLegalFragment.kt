/*
 * Hosts a DisclosureWebApp inside a RestWebAppFragment, building it from the subscription key and
 * parameters. The other overrides set the logger name, the RestApi_SSO web app type, navigation
 * behaviour and native back handling.
 */
package sab.gt.impact.legal

import webapp.disclosure.DisclosureWebApp
import app.activity.base.ViewState
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webdriver.WebAppType

/**
 * Fragment hosting the legal web app
 */
class ImpactLegalFragment: RestWebAppFragment<DisclosureWebApp>() {

    override fun loggerName(): String = "ImpactLegalFragment"
    override fun isNavigationRoot() = false

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): DisclosureWebApp {
        // Null parameters are replaced by a default WebAppParams, so the web app never receives
        // null.
        return DisclosureWebApp(key, params ?: WebAppParams())
    }

    override fun webappType() = WebAppType.RestApi_SSO
    override fun closeOnNavMenuClick()= true
    override fun backPressActionForLoadedWebApp() = ViewState.NATIVE_BACK
}
