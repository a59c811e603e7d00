/*
 * Opens the News web app on its language settings. When building the URL logic, it sets the
 * relative URL to "languages" unless the init data already carries one, then wraps the settings in
 * a searchable news subscription.
 */
package newsweb

import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

/**
 * Language settings for News.
 */
class NewsLanguageSettingsSubscription(
    key: BaseSubscription.SubscriptionKey,
    initData: WebAppParams
) : NewsWebAppSubscription(key, initData) {
    override fun loggerName() = "NewsLanguageSettingsSubscription"

    override fun createUrlLogic(): NewsWebAppSubscription.SearchableNewsSubscription {
        val settings = webAppInitData()
        settings.setRelUrl(settings.getRelUrl() ?: "languages")
        return NewsWebAppSubscription.SearchableNewsSubscription(this, settings)
    }

    companion object
}
