/*
 * Fragment for the news language settings page; it builds its subscription from the given key and
 * shows the LANGUAGE string as its title.
 */
package sab.gt.activity.melneno.restapiwebapp.news2

import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import newsweb.NewsLanguageSettingsSubscription

class NewsLanguageSettingsFragment : BaseNewsFragment<NewsLanguageSettingsSubscription>() {
   override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, ssoParams: WebAppParams?): NewsLanguageSettingsSubscription {
      // A null ssoParams is replaced by a fresh WebAppParams, so the subscription never receives
      // null.
      return NewsLanguageSettingsSubscription(key, ssoParams ?: WebAppParams())
   }

   override fun defaultTitleId(): Int {
      return R.string.LANGUAGE
   }

   override fun loggerName(): String {
      return "NewsLanguageSettingsFragment"
   }
}
