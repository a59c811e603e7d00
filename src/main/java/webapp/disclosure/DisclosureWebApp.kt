/*
 * A web app subscription that sets the relative URL to "disclosure" before passing the params to
 * the base. It supplies a DisclosureUrlLogic built from itself and its init data.
 */
package webapp.disclosure

import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webapp.lens.DisclosureUrlLogic

class DisclosureWebApp(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) :
    RestWebAppSubscription(key, initData.setRelUrl("disclosure")) {

    companion object {}

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return DisclosureUrlLogic(this, webAppInitData())
    }
}
