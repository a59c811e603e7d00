/*
 * Runs the effort survey web app for one configuration id. GarsaNorScoreUrlLogic always requests
 * SSO and adds type=effort plus a URL-encoded payload that embeds the held config for that id. A
 * "refetchConfig" command from the page re-fetches configurations and dismisses the fragment with
 * reopen set, while a back press does the same with reopen cleared. All other commands go to the
 * superclass.
 */
package app.garsanor

import org.json.JSONException
import org.json.JSONObject
import app.activity.base.BaseActivity
import sab.gt.activity.customereffortscore.GarsaNorScoreWebAppFragment
import app.activity.webdriver.ActivityHost
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlEncoder
import utils.UrlParams
import webdriver.RestWebAppType

class GarsaNorScoreSubscription(
    key: BaseSubscription.SubscriptionKey,
    val cesTrigger: String
) : RestWebAppSubscription(key, null) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return GarsaNorScoreUrlLogic(this, cesTrigger)
    }

    override fun handleBack(activity: BaseActivity<*>) {
        dismissFragment(false)
    }

    @Throws(JSONException::class)
    override fun processUrl(rawMessage: JSONObject, command: String?): String? {
        // Returning null marks "refetchConfig" as handled here.
        return when (command) {
            "refetchConfig" -> {
                val activity = activity()
                // Nothing happens unless an activity is attached.
                if (activity != null) {
                    dismissFragment(true)
                }
                null
            } else -> super.processUrl(rawMessage, command)
        }
    }

    /**
     * The fetch is started before dismissing, using the fragment's context, and is skipped if
     * there is no context. If there is no fragment, this method does nothing at all.
     */
    fun dismissFragment(reopen: Boolean) {
        val fragment = fragment as GarsaNorScoreWebAppFragment?
        if (fragment != null) {
            val context = fragment.getContext()
            if (context != null) {
                GarsaNorScoreConfig.fetchConfigs(context)
            }
            fragment.dismiss(reopen)
        }
    }

    class GarsaNorScoreUrlLogic(
        webSubscription: ActivityHost,
        val cesConfigurationId: String,
    ) : RestWebAppInitDataLogic(webSubscription, RestWebAppType.CES_and_RATING2, null) {

        /**
         * Always true, so composeURL is given SSO parameters.
         */
        override fun requiresSso(): Boolean {
            return true
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            // Example: the base URL gets type=effort and cesProvision=<URL-encoded JSON> appended.
            val url = super.composeURL(holder)
            UrlParams.add(url, "type", "effort")
            UrlParams.add(url, "cesProvision", encodedPayload())
            return url
        }

        fun encodedPayload(): String {
            // The payload includes cesConfig only if a config for cesConfigurationId is held when
            // the URL is built.
            return UrlEncoder.encode(GarsaNorScoreConfig.buildPayload(cesConfigurationId).toString())
        }
    }
}
