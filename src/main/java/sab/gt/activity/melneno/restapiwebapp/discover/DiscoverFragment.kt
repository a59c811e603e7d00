/*
 * Runs the Discover web app inside the shared REST web-app fragment. createArguments stores a
 * container id in a bundle, and when the base class asks for a subscription, the id is read back
 * from the arguments and passed to it. The fragment is retained across configuration changes and
 * reports the single-sign-on REST web-app type.
 */
package sab.gt.activity.melneno.restapiwebapp.discover

import android.os.Bundle
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import discover.webapp.DiscoverWebAppSubscription
import org.json.JSONException
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import webdriver.WebAppType

/**
 * Fragment for the Discover webapp, configured by a container id.
 */
class DiscoverFragment : RestWebAppFragment<DiscoverWebAppSubscription>() {

    companion object {
        private const val ARGS_CONTAINER_ID = "DiscoverActivity.containerId"

        /**
         * Creates a Bundle arguments for DiscoverFragment
         *
         * @param containerId The container ID
         * @return Bundle with proper configuration
         */
        @JvmStatic
        fun createArguments(containerId: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(ARGS_CONTAINER_ID, containerId)
            return bundle
        }
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        retainInstance = true
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        webAppParams: WebAppParams?
    ): DiscoverWebAppSubscription {
        // requireArguments throws if no arguments were set; a missing key or a stored null gives
        // the empty string, so createArguments(null) yields "".
        val containerId = requireArguments().getString(ARGS_CONTAINER_ID, "")
        return DiscoverWebAppSubscription(key, webAppParams, containerId)
    }

    override fun loggerName(): String {
        return "DiscoverFragment"
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }
}
