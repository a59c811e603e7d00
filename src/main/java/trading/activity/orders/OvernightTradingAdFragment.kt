/*
 * Shows a web page inside a RestWebAppFragment using the RestApi_SSO web app type, with both
 * scrollbars of its web view turned off. newInstance stores the target URL in WebAppParams inside
 * the fragment arguments, and newSubscriptionInstance builds an OvernightAdWebAppScreen
 * subscription from a key and those params.
 */
package trading.activity.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webdriver.WebAppType

class OvernightTradingAdFragment : RestWebAppFragment<OvernightAdWebAppScreen?>() {
    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_section
    }

    override fun loggerName(): String {
        return "OvernightTradingAdFragment"
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base class inflates the view first. webView() can return null, so scrollbars are
        // disabled only when a web view exists.
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        val webView = webView()
        if (webView != null) {
            webView.isHorizontalScrollBarEnabled = false
            webView.isVerticalScrollBarEnabled = false
        }
        return view
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ): OvernightAdWebAppScreen {
        return OvernightAdWebAppScreen(key, params)
    }

    companion object {
        @JvmStatic
        val TAG: String = "OvernightTradingAdFragmentTag"

        @JvmStatic
        fun newInstance(url: String): OvernightTradingAdFragment {
            val overnightTradingAdFragment = OvernightTradingAdFragment()
            val args = Bundle()
            // The URL is set as the base URL of WebAppParams and stored as a Parcelable under a
            // fixed key, so the fragment has to be created through this method for the URL to
            // reach it.
            val params = WebAppParams()
            params.setBaseUrl(url)
            args.putParcelable("sab.gt.activity.webapp.url.data", params)
            overnightTradingAdFragment.setArguments(args)
            return overnightTradingAdFragment
        }
    }
}
