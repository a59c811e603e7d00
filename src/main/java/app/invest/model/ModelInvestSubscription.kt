/*
 * Listens for "invest" messages from a REST web app and turns them into a native launch. It stores
 * the message's model name, then starts SsoAction.IMPACT_INVEST with that model on
 * IAInvestActivity, but only when the host fragment's activity is a FragmentActivity. Every
 * message, whether invest or not, is then passed to the base processUrl.
 */
package app.invest.model

import androidx.fragment.app.FragmentActivity
import org.json.JSONException
import org.json.JSONObject
import app.activity.portfolio.PortfolioSsoLauncher
import sab.gt.activity.melneno.restapiwebapp.InitDataUrlLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.impact.explore.iainvest.IAInvestActivity
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import ssoserver.SsoAction

class ModelInvestSubscription(
        key: BaseSubscription.SubscriptionKey,
        webAppParams: WebAppParams?
) : RestWebAppSubscription(key, webAppParams) {
    var model: String? = null

    public override fun createUrlLogic(): RestWebAppUrlLogic {
        return InitDataUrlLogic(rawParams, this)
    }

    @Throws(JSONException::class)
    override fun processUrl(rawMessage: JSONObject, event: String?): String? {
        // A missing "action" key, or a missing "data" object in an invest message, throws
        // JSONException to the caller; a missing "model" yields an empty string.
        if (rawMessage.getString("action") == "invest") {
            model = rawMessage.getJSONObject("data").optString("model")

            hostFragment()?.activity?.let { activity ->
                if (activity is FragmentActivity) {
                    // The params go onto the result of copy(), not onto the IMPACT_INVEST constant
                    // itself.
                    val ssoAction = SsoAction.IMPACT_INVEST.copy()
                            .addParams(mapOf("model" to (model ?: "")))
                    PortfolioSsoLauncher.startSsoAction(
                        activity,
                        ssoAction,
                        IAInvestActivity::class.java
                    )
                }
            }
        }

        return super.processUrl(rawMessage, event)
    }
}
