package trading.activity.orders

import app.activity.base.BaseActivity
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class OvernightAdWebAppScreen(sk: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) : RestWebAppSubscription(sk, webAppParams) {

	/**
	 * Besides closing the page, an order edit screen is also told to hide the overnight ad and
	 * stop showing it again.
	 */
	override fun onOvernightAdDismissed2(extra: String?) {
		runOnUi {
			val activity = activity() as BaseActivity<*>?
			if (activity != null) {
				if (activity is BaseOrderEditActivity<*, *>) {
					activity.hideAndSuppressOvernightTradingAd()
				}
				dismissWebApp(activity)
			}
		}
	}

	/**
	 * This url logic always reports the ad as enabled, shown and suppressible.
	 */
	inner class AdWebAppUrlLogic : RestWebAppUrlLogic(webSession, this@OvernightAdWebAppScreen) {
		override val isAdEnabled: Boolean
			get() = true
		override val isOvernightTradingShown: Boolean
			get() = true
		override val isAdSuppressible: Boolean
			get() = true
	}

	override fun createUrlLogic(): RestWebAppUrlLogic =
		AdWebAppUrlLogic()
}
