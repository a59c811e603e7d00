/*
 * Hosts a REST web app whose URL logic is built from the subscription's webAppParams. When a menu
 * option arrives with no action id, it runs the base handling first and then pushes an "invest"
 * message to the web app.
 */
package app.invest.bridge

import org.json.JSONObject
import sab.gt.activity.melneno.restapiwebapp.InitDataUrlLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class InvestWebSubscription(
    key: BaseSubscription.SubscriptionKey,
    webAppParams: WebAppParams?
) : RestWebAppSubscription(key, webAppParams) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return InitDataUrlLogic(webAppParams, this)
    }

    override fun onOptionSelected(title: String?, actionId: Int?) {
        super.onOptionSelected(title, actionId)
        // A non-null actionId is left entirely to the base class.
        if (actionId == null) {
            val message = JSONObject()
            message.put("action", "invest")
            // Sends the SSO action's parameters under "data"; if any link in that chain is null,
            // the data object is empty.
            message.put("data", JSONObject(webAppParams?.getSsoAction()?.getParams()?.toMap().orEmpty()))
            sendToWebApp(message.toString())
        }
    }
}
