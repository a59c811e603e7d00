/*
 * Fragment that plugs the support page into the REST web-app base. Its subscription is a plain
 * WebAppUrlSubscription built from the key and init parameters, it uses the RestApi_SSO web-app
 * type, and it closes when the navigation menu is clicked. It serves as the config menu provider
 * that FAQWebAppActivity asks for menu items.
 */
package sab.gt.activity.melneno.restapiwebapp.faq;

import app.melneno.actions.WebAppUrlSubscription;

import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import sab.gt.shared.activity.configmenu.ConfigMenuProvider;

import webdriver.WebAppType;

public class FAQWebAppFragment extends RestWebAppFragment<WebAppUrlSubscription> implements ConfigMenuProvider {

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.VISIBLE;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "FAQWebAppFragment";
    }

    @Override
    public WebAppUrlSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        return new WebAppUrlSubscription(key, initData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
