/*
 * A web app subscription for a signup page that uses InitDataUrlLogic. It passes every incoming
 * message to the base handler and returns no URL. When signup is clicked, it sends one telemetry
 * interrupt message through the main controller.
 */
package webapp.impact

import control.TelemetryManager
import org.json.JSONObject
import sab.gt.activity.melneno.restapiwebapp.InitDataUrlLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import utils.AppContextFacade

class ImpactPaperSignupWebApp(
    key: BaseSubscription.SubscriptionKey,
    payload: WebAppParams?,
) : RestWebAppSubscription(key, payload) {
    val isCloseable: Boolean = true

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return InitDataUrlLogic(webAppParams, this)
    }

    override fun processUrl(
        rawMessage: JSONObject,
        openUrl: String?,
    ): String? {
        // Every message is handed to the base's action router (close/back/open_url/page messages);
        // returning null leaves no URL for the caller to open.
        super.processUrl(rawMessage, openUrl)
        return null
    }

    fun onSignupClicked() {
        trackSignup()
    }

    fun trackSignup() {
        // The interrupt is tagged "ImpactPaperSignup" and sent with a "Sign up WebApp"
        // description. Each call sends one message, with nothing stopping repeated clicks from
        // sending more.
        with(AppContextFacade.getMainController()) {
            sendMessage(
                TelemetryManager.buildInterruptMessage("ImpactPaperSignup"),
                "Sign up WebApp",
            )
        }
    }
}
