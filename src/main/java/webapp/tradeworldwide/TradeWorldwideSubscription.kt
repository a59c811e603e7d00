/*
 * Runs the trade-worldwide web app as a REST web-app subscription whose URL logic is a plain
 * loader bound to this subscription. A back press acts only when the host is a
 * TradeWorldwideFragment. Below the navigation root it takes the default back path, and at the
 * root it finishes the web app. URLs that handleUrlLocally accepts end processing with null, and
 * all other URLs go to the parent.
 */
package webapp.tradeworldwide

import app.activity.base.ActivityHost
import app.activity.base.BaseActivity
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideFragment
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import org.json.JSONObject
import webdriver.RestWebAppType

class TradeWorldwideSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {
  override fun createUrlLogic(): TradeWorldwideUrlLogic {
    return TradeWorldwideUrlLogic()
  }
  
  /**
   * The loader adds nothing of its own. The inner class only fixes the host and the
   * TRADE_WORLDWIDE type.
   */
  inner class TradeWorldwideUrlLogic : RestWebAppLoader(this@TradeWorldwideSubscription, RestWebAppType.TRADE_WORLDWIDE)

  override fun handleBack(activity: BaseActivity<*>) {
    val ah: ActivityHost? = activityHost
    /**
     * With any other host, or none, the back press does nothing here.
     */
    if (ah != null && ah is TradeWorldwideFragment) {
      if (!ah.isNavigationRoot) {   // at the navigation root the web app is finished instead
        super.handleBack(activity)
      } else {
        ah.onFinishWebApp()
      }
    }
  }

  override fun processUrl(rawMessage: JSONObject, url: String?): String? {
    if (handleUrlLocally(url)) return null //don't do anything more since its handled locally

    return super.processUrl(rawMessage, url)
  }
  
}
