/*
 * Adds three keys to the discover web page's URL query: a container id, the A/B feature string and
 * a font size. The subscription supplies the URL logic through createUrlLogic, passing on its own
 * container id. When init data is applied, the loader first lets the base class fill it, then
 * writes the three keys into its query map.
 */
package discover.webapp

import app.compat.AndroidResources
import app.activity.webdriver.WebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import utils.FeaturesHelper
import webdriver.RestWebAppType

class DiscoverWebAppSubscription(
	key: BaseSubscription.SubscriptionKey,
	webAppParams: WebAppParams?,
	private val containerId: String,
) : RestWebAppSubscription(key, webAppParams) {

	/**
	 * A new DiscoverUrlLogic is made on each call, bound to this subscription and its container
	 * id.
	 */
	override fun createUrlLogic(): RestWebAppUrlLogic = DiscoverUrlLogic(this, containerId)

	class DiscoverUrlLogic(
		webappSubscription: WebAppSubscription,
		private val containerId: String,
	) : RestWebAppLoader(webappSubscription, RestWebAppType.DISCOVER) {

		override fun requiresSso() = false

		override fun applyInitData(initData: WebAppParams): WebAppParams {
			// The base class runs first, so the three keys below overwrite any same-named keys it
			// placed in the query.
			val updatedInitData = super.applyInitData(initData)
			@Suppress("UNCHECKED_CAST")
			val query = (updatedInitData.uriQuery as MutableMap<Any?, Any?>?) ?: HashMap(2)
			query["container_id"] = containerId
			query["abfeatures"] = FeaturesHelper.getInstance().abFeatures
			// The size sent is the pixel value of the window title text dimension, as a decimal
			// string.
			query["font_size"] = AndroidResources.getDimensionPixels(R.dimen.window_title_text_size).toString()
			updatedInitData.setUriQuery(query)
			return updatedInitData
		}

		// No RestWebAppUrlLogic hook reads this; it is this page's own setting.
		fun allowsUnauthenticated() = true

		companion object
	}
}
