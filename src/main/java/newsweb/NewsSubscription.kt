/*
 * Opens the News web app, using "news" as the relative URL unless the init data already sets one.
 * It can also take web-app data saved in a Bundle and merge it into the init data.
 */
package newsweb

import android.os.Bundle
import app.shared.activity.base.BaseSubscription
import app.shared.util.WebHtmlUtil
import app.shared.web.WebAppParams

class NewsSubscription(
    key: BaseSubscription.SubscriptionKey,
    initData: WebAppParams
) : NewsWebAppSubscription(key, initData) {
    override fun createUrlLogic(): NewsWebAppSubscription.SearchableNewsSubscription {
        val settings = webAppInitData()
        settings.setRelUrl(settings.getRelUrl() ?: "news")
        return NewsWebAppSubscription.SearchableNewsSubscription(this, settings)
    }

    fun restoreFromBundle(bundle: Bundle?): Boolean {
        // Returns false and changes nothing when no web-app data can be read from the bundle.
        val data: WebAppParams = WebHtmlUtil.getWebAppUrlData(bundle)
            ?: return false
        webAppInitData().mergeFrom(data, true)
        return true
    }

    companion object
}
