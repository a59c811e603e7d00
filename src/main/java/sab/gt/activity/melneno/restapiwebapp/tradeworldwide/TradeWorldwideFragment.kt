/*
 * Fragment that hosts the trade worldwide web app as a REST API SSO web app. It keeps its instance
 * across configuration changes and hides toolbar notifications and global search. It closes on a
 * nav menu click, and when the web app finishes it hands the activity to the nav menu's back
 * fallback.
 */
package sab.gt.activity.melneno.restapiwebapp.tradeworldwide

import android.os.Bundle

import org.json.JSONException

import app.activity.base.BaseActivity
import app.activity.navmenu.NavMenuController
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

import webdriver.WebAppType

import webapp.tradeworldwide.TradeWorldwideSubscription

class TradeWorldwideFragment : RestWebAppFragment<TradeWorldwideSubscription>() {
    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Called after the base setup, so the same fragment instance outlives activity recreation.
        setRetainInstance(true)
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey, ssoParams: WebAppParams?
    ): TradeWorldwideSubscription {
        // ssoParams passes through unchanged here, null included, unlike the news fragment.
        return TradeWorldwideSubscription(key, ssoParams)
    }

    override fun allowNotificationsOnToolbar(): Boolean {
        return false
    }

    override fun allowGlobalSearch(): Boolean {
        return false
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    override fun closeOnNavMenuClick(): Boolean {
        return true
    }

    override fun loggerName(): String {
        return "TradeWorldwideFragment"
    }

    override fun getTitle(): String {
        return AndroidResources.getString(R.string.TRADE_WORLDWIDE)
    }

    fun onFinishWebApp() {
        val act: BaseActivity<*>? = baseActivity
        // When no activity is attached there is nothing to navigate back in, so only an error is
        // logged.
        if( act != null) NavMenuController.handleBackFallback(act, act.navigationDrawer() )
        else logger().err(".onFinishWebApp can't send back press due activity is null")
    }
}
