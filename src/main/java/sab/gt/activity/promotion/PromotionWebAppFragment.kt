/*
 * Promotion web page fragment. It plugs SignupWebAppLogic into RestWebAppFragment, builds each
 * subscription from the key and params it receives, declares the RestApi_READYMSG web app type and
 * logs under a fixed name.
 */
package sab.gt.activity.promotion

import app.promotion.SignupWebAppLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webdriver.WebAppType

class PromotionWebAppFragment : RestWebAppFragment<SignupWebAppLogic>() {
    override fun loggerName(): String {
        return "PromotionWebAppFragment"
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?,
    ): SignupWebAppLogic {
        return SignupWebAppLogic(key, params)
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_READYMSG
    }
}
