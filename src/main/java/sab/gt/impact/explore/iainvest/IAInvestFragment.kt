/*
 * Sets up a REST API web app fragment backed by an InvestWebSubscription, built from the
 * subscription key and the optional web app params. Once the web app has loaded, a back press
 * takes native back, and a nav menu click closes the screen.
 */
package sab.gt.impact.explore.iainvest

import app.activity.base.ViewState
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.invest.bridge.InvestWebSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webdriver.WebAppType

class IAInvestFragment : RestWebAppFragment<InvestWebSubscription>() {
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ) = InvestWebSubscription(key, params)

    override fun loggerName() = "IAInvestFragment"

    override fun webappType() = WebAppType.RestApi

    override fun backPressActionForLoadedWebApp() = ViewState.NATIVE_BACK

    override fun closeOnNavMenuClick() = true
}
