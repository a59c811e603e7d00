/*
 * Builds the URL for the ads manager web app. The inner loader is bound to the outer subscription
 * and returned from createUrlLogic. It appends "#" to the base URL taken from the init data. It
 * then adds two parameters to the composed URL: a capability value and an ad size chosen from the
 * screen density.
 */
package app.ads

import android.util.DisplayMetrics
import app.config.AppServices
import java.net.URLEncoder
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.MessageUtils
import utils.UrlEncoder
import utils.UrlParams
import webdriver.RestWebAppType

class AdsWebAppActivity(key: SubscriptionKey, params: WebAppParams?) :
  RestWebAppSubscription(key, params) {
  inner class AdsUrlLogic : RestWebAppLoader(this@AdsWebAppActivity, RestWebAppType.ADS_MANAGER) {
    fun isSingleTab(): Boolean {
      return true
    }

    override fun applyInitData(initData: WebAppParams): WebAppParams {
      var params: WebAppParams = super.applyInitData(initData)
      // The "#" is added after the superclass has applied the init data, so the later URL
      // composition starts from the base URL plus "#".
      params.baseUrl = params.baseUrl + "#"
      return params
    }

    val isLoginOptional: Boolean
      get() = true

    val isCacheable: Boolean
      get() = true

    @Throws(RestWebAppUrlLogic.URLComposeException::class)
    override fun composeUrl(ssoParams: RestWebAppSsoParamsMgr.SsoParams): StringBuilder? {
      val url: StringBuilder = super.composeUrl(ssoParams)
      // Holds a single-byte value, encoded by UrlEncoder and then URL-encoded as UTF-8 text before
      // it is added as the capability parameter.
      val capabilities: ByteArray =
        UrlEncoder.encode(byteArrayOf(Integer.valueOf(-127).toByte()))
      UrlParams.addParam(
        url,
        "capability", URLEncoder.encode(String(capabilities), "utf-8")
      )
      val density: Int =
        AppServices.getInstance().getServices().getResources().getDisplayMetrics().densityDpi
      val size: String
      // DENSITY_DEFAULT is 160, so the threshold is 320 and the test is strict. For example, 480
      // dpi gives "960x300" and exactly 320 dpi gives "640x200".
      if (density > DisplayMetrics.DENSITY_DEFAULT * 2) {
        // denser than xhdpi (320)
        size = "960x300"
      } else {
        // xhdpi (320) or lower
        size = "640x200"
      }
      MessageUtils.logInfo("Device density dpi: " + density + ", requesting ad with size " + size)
      UrlParams.addParam(url, "size", size)
      return url
    }
  }

  override fun createUrlLogic(): RestWebAppUrlLogic? {
    return AdsUrlLogic()
  }

  companion object
}
