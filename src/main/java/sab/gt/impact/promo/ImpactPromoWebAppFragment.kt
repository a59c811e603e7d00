/*
 * Runs an impact promo as a REST API web app and builds its subscription with the promo type
 * stored in the fragment arguments under PROMO_TYPE.
 */
package sab.gt.impact.promo

import impact.promo.ImpactPromoSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webdriver.WebAppType

class ImpactPromoWebAppFragment : RestWebAppFragment<ImpactPromoSubscription>() {

    companion object {
        const val PROMO_TYPE = "promoType"
    }

    override fun loggerName() = "ImpactPromoWebAppFragment"

    override fun isSubscriptionValid() = false

    override fun webappType() = WebAppType.RestApi

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): ImpactPromoSubscription =
        ImpactPromoSubscription(key, params).also {
            // Fails if the arguments are missing or the stored value is not an
            // ImpactPromoWebAppType.
            it.setPromoType(requireArguments().getSerializable(PROMO_TYPE) as ImpactPromoWebAppType)
        }
}
