/*
 * Hosts a REST-backed single sign-on web app in a scrolling layout. Back presses go to the loaded
 * web app, and the screen supports account changes and privacy mode. On creation the fragment
 * keeps its instance and gets or creates its subscription. That subscription is a web app tied to
 * the account that is current at that moment.
 */
package sab.gt.impact.cynefen

import android.os.Bundle
import app.activity.base.ViewState
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.carbon.CyneFenWebApp
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import control.Control
import sab.gt.app.R
import webdriver.WebAppType

class CyneFenWebAppFragment :
    RestWebAppFragment<CyneFenWebApp>() {

    override fun backPressActionForLoadedWebApp(): ViewState =
        ViewState.SEND_ACTION_TO_WEB_APP

    override fun loggerName(): String =
        "CyneFenWebAppFragment"

    override fun closeOnNavMenuClick(): Boolean =
        true

    override fun getWebDrivenLayout(): Int =
        R.layout.scrolling_web_driven_layout

    override fun webappType(): WebAppType =
        WebAppType.RestApi_SSO

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // A retained instance survives configuration changes, so the subscription obtained next is
        // not rebuilt on rotation.
        retainInstance = true
        getOrCreateSubscription()
    }

    override fun supportsAccountChange(): Boolean =
        true

    override fun privacyModeSupport(): Boolean =
        true

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ): CyneFenWebApp {
        val subKey = createSubscriptionKey()
        // The account is read once, when the subscription is created, so the web app is built for
        // that account.
        val account = Control.getInstance().currentAccount
        return CyneFenWebApp(
            subKey,
            params,
            account
        )
    }

    companion object {
        @JvmStatic
        fun getInstance(args: Bundle?): CyneFenWebAppFragment {
            val fragment = CyneFenWebAppFragment()
            // The caller's bundle is used as it is, so the container's web app URL data reaches
            // this fragment unchanged.
            fragment.arguments = args
            return fragment
        }
    }
}
