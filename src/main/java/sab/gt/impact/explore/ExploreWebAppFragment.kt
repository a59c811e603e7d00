/*
 * A REST-backed explore web page whose ExploreWebApp subscription is created with a fresh key and
 * the given web app params. The instance is retained across recreation, forwards refresh results
 * to the page as a JSON action, and links vertical scrolling to the trade launchpad's floating
 * button. The title is blank when the URL data carries the highlightNavItem flag.
 */
package sab.gt.impact.explore

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import app.compat.AndroidResources
import app.explore.ExploreWebApp
import org.json.JSONException
import app.activity.base.BaseFragmentActivity
import app.activity.base.TradeLaunchpadActivity
import app.activity.base.ViewState
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.ui.component.NestedScrollingWebView
import app.shared.util.RequestCodes
import app.shared.util.WebHtmlUtil
import app.shared.web.WebAppParams
import app.shared.web.WebPageFlag
import webdriver.WebAppType

class ExploreWebAppFragment : RestWebAppFragment<ExploreWebApp>() {

    companion object Factory {
        /**
         * The passed Bundle, which may be null, becomes the arguments as is, without a copy.
         */
        fun newInstance(params: Bundle?): ExploreWebAppFragment {
            return ExploreWebAppFragment().apply {
                arguments = params
            }
        }
    }

    override fun privacyModeSupport() = true

    override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout

    override fun newSubscriptionInstance(
        sKey: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ): ExploreWebApp = ExploreWebApp(
        createSubscriptionKey(),
        params
    )

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior = BaseFragmentActivity.ToolbarBehavior.ALPHA

    override fun loggerName(): String = "ExploreWebAppFragment"

    override fun webappType() = WebAppType.RestApi_SSO_JSI

    override fun supportsAccountChange() = true

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retaining the instance keeps the fragment, and its loaded page state, across
        // configuration changes.
        retainInstance = true
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        // A refresh is forwarded only for WEB_APP_REFRESH and only once the page has loaded;
        // resultCode is not checked. The base handler runs in every case.
        if (requestCode == RequestCodes.WEB_APP_REFRESH && pageLoaded()) {
            sendToWebApp("{\"action\":\"refresh\"}")
        }
        super.onActivityResultGuarded(requestCode, resultCode, data)
    }

    /**
     * At the navigation root the action is visible but not interactive; away from the root it is
     * interactive but not visible.
     */
    private val backPressAction = object : ViewState() {
        override fun isVisible() = isNavigationRoot()
        override fun isInteractive() = !isNavigationRoot()
    }
    override fun backPressActionForLoadedWebApp() = backPressAction

    /**
     * The listener is only set when the view is a NestedScrollingWebView, and it only acts while
     * hosted by a TradeLaunchpadActivity.
     */
    override fun onWebViewInstanceUpdated(webView: WebView) {
        (webView as? NestedScrollingWebView)?.setOnVerticalScrollChangeListener {
            (activity as? TradeLaunchpadActivity<*>)?.shrinkExpandFab(webView)
        }
    }

    override fun getTitle(): String? {
        val highlightNavItemFlagPresent =
            WebPageFlag.containsFlag(
                WebPageFlag.highlightNavItem,
                WebHtmlUtil.getWebAppUrlData(arguments)?.displayRules
            )
        // The !! throws if the resource lookup yields null.
        return if (highlightNavItemFlagPresent) "" else AndroidResources.getString(R.string.IMPACT_EXPLORE_)!!
    }
}
