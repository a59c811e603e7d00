package trading.activity.orders

import org.json.JSONObject
import sab.gt.activity.melneno.restapiwebapp.InitDataUrlLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class OvernightAdWebAppScreen(sk: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) : RestWebAppSubscription(sk, webAppParams) {

	/**
	 * The ad page's "close" action. On an order edit screen the ad is hidden and not offered again,
	 * and the screen stays; anywhere else the base closes the screen.
	 */
	override fun handleExitAction(json: JSONObject?): String? {
		val activity = activity()
		if (activity is BaseOrderEditActivity<*, *>) {
			runOnUi { activity.hideAndSuppressOvernightTradingAd() }
			return null
		}
		return super.handleExitAction(json)
	}

	/**
	 * The ad page is loaded from the URL the order screen passes (the base URL of the params,
	 * OvernightTradingAdFragment.newInstance).
	 */
	override fun createUrlLogic(): RestWebAppUrlLogic =
		InitDataUrlLogic(webAppParams, this)
}
