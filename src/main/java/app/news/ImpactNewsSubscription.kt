/*
 * Subscription for the news web app that logs under its own fixed name and builds its URL logic as
 * a searchable news subscription from the inherited rawParams.
 */
package app.news

import newsweb.NewsWebAppSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

class ImpactNewsSubscription(
  key: BaseSubscription.SubscriptionKey,
  initData: WebAppParams
) : NewsWebAppSubscription(key, initData) {
  override fun loggerName(): String = "ImpactNewsSubscription"

  override fun createUrlLogic(): NewsWebAppSubscription.SearchableNewsSubscription {
    return NewsWebAppSubscription.SearchableNewsSubscription(this, rawParams)
  }
}
