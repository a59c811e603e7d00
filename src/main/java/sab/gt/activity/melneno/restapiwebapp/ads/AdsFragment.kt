/*
 * Sets up the REST web app fragment for ads: it builds an AdsWebAppActivity subscription from the
 * key and params, and creates a WebAppProcessor seeded with the web-driven user name. It keeps its
 * instance across configuration changes and hides the web view scroll bars once the base view is
 * built.
 */
package sab.gt.activity.melneno.restapiwebapp.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ads.AdsWebAppActivity
import app.activity.webdriver.WebDrivenSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import sab.gt.app.R
import webdriver.WebAppType

internal class AdsFragment : RestWebAppFragment<AdsWebAppActivity>()
{
    override fun newSubscriptionInstance(webKey: BaseSubscription.SubscriptionKey, wa: WebAppParams?) = AdsWebAppActivity(webKey, wa)
    /**
     * The user name pair becomes a one-entry map, with first as key and second as value; the third
     * argument is passed as null.
     */
    override fun createWebDrivenWebAppProcessor() = WebAppProcessor.newInstance(this, WebDrivenSubscription.getUserName().let { mapOf(it.first to it.second) }, null)
    override fun getWebDrivenLayout() = R.layout.web_driven_layout_section
    override fun loggerName() = "AdsFragment"
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        retainInstance = true
    }
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState)
            .also {
                // When webView() returns null, the inflated view is returned unchanged.
                webView()?.apply {
                    isHorizontalScrollBarEnabled = false
                    isVerticalScrollBarEnabled = false
                }
            }
    }
    override fun privacyModeSupport() = true
    override fun webappType() = WebAppType.RestApi_SSO
}
