package sab.gt.activity.melneno.restapiwebapp.fundamentals;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import webdriver.RestWebAppType;

/**
 * The fundamentals web app (SSO REST web app of type FUNDAMENTALS) of FundamentalsWebAppFragment.
 */
public class FundamentalsSubscription extends RestWebAppSubscription {

    public FundamentalsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppLoader(this, RestWebAppType.FUNDAMENTALS);
    }

    /** The address the web app was started with (back navigation in the page stops there); null before it is built. */
    public String getStartUrl() {
        return urlLogic != null ? urlLogic.getLoadingUrl() : null;
    }

    @Override
    public String loggerName() {
        return "FundamentalsSubscription";
    }
}
