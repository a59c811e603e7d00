package app.login

import org.json.JSONObject
import sab.gt.activity.melneno.restapiwebapp.InitDataUrlLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

internal class LoginWebSubscription(
    key: BaseSubscription.SubscriptionKey,
    webAppParams: WebAppParams?
) : Gen2WebViewSubscription(key, webAppParams) {

    /**
     * The login page must load before a session exists, so unauthenticated access is allowed.
     * (No base hook reads this; it describes the page.)
     */
    fun allowUnauthenticated(): Boolean {
        return true
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return InitDataUrlLogic(webAppParams, this)
    }

    /**
     * Every message goes to the login handler, and null is returned for every event.
     */
    override fun processUrl(rawMessage: JSONObject, event: String?): String? {

        LoginLauncher.handleOpenLogin(rawMessage, event, activity())

        return null
    }
}
