/*
 * Web app subscription for signup whose URL logic claims every URL, and which intercepts the
 * open_signup command to launch the sign-up screen while passing other commands to the base
 * processing.
 */
package app.promotion

import org.json.JSONException
import org.json.JSONObject
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.impact.welcome.signup.SignUpActivity
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class SignupWebAppLogic(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return object : RestWebAppUrlLogic(webAppParams, this) {
            /**
             * Returning true makes this URL logic take every URL for the subscription.
             */
            override fun handlesAllUrls(): Boolean {
                return true
            }
        }
    }

    fun isStandalone(): Boolean {
        return true
    }

    @Throws(JSONException::class)
    override fun processUrl(commandJson: JSONObject, command: String?): String? =
        if ("open_signup" == command) {
            // The screen opens only when the host hands back an activity; with no host or no safe
            // activity nothing starts, and null is still returned for this command.
            activityHost?.activityIfSafe?.let { activity ->
                SignUpActivity.start(activity)
            }
            null
        } else {
            super.processUrl(commandJson, command)
        }
}
