/*
 * Sets up a REST API fragment with JSI support, backed by a ModelInvestSubscription, where a back
 * press in the loaded web app goes back through its history.
 */
package sab.gt.impact.explore.iaportfolio

import android.view.View
import app.activity.base.ViewState
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.invest.model.ModelInvestSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import webdriver.WebAppType

class IAPortfolioFragment : RestWebAppFragment<ModelInvestSubscription>() {
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?
    ) = ModelInvestSubscription(key, params)

    override fun webappType() = WebAppType.RestApi_JSI

    override fun backPressActionForLoadedWebApp() = ViewState.HISTORY_BACK

    override fun loggerName() = "IAPortfolioFragment"

    /**
     * Back handling runs first: if onBackPressed reports that it handled the press, the result is
     * null; otherwise it is true.
     */
    override fun onNavMenuClick(view: View?): Boolean? {
        return if(onBackPressed()) null else true
    }
}
