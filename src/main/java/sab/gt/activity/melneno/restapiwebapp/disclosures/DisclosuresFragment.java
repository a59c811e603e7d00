package sab.gt.activity.melneno.restapiwebapp.disclosures;

import app.activity.base.ViewState;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import webapp.disclosure.DisclosureWebApp;
import webdriver.WebAppType;

/**
 * The disclosures web app, opened with the parameters that {@link DisclosuresActivity#getStartIntent} stores.
 */
public class DisclosuresFragment extends RestWebAppFragment<DisclosureWebApp> {

    @Override
    public DisclosureWebApp newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams urlParams) {
        return new DisclosureWebApp(key, urlParams != null ? urlParams : new WebAppParams());
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.VISIBLE;
    }

    @Override
    public String loggerName() {
        return "DisclosuresFragment";
    }
}
