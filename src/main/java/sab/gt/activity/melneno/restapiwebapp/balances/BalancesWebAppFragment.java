/*
 * Shows the balances REST web app inside the account-selector container. For each subscription key
 * it creates a BalancesWebAppSubscription, adds a privacy mode entry to the configure menu, and
 * hands account chooser lookup and visibility to the IAccountChooserProvider helpers. The
 * container creates it through getInstance with its own arguments, then adds the initial account
 * allocation to those arguments. It retains its instance across configuration changes.
 */
package sab.gt.activity.melneno.restapiwebapp.balances;

import android.os.Bundle;

import control.AllowedFeatures;

import java.util.List;

import balances.subscription.BalancesWebAppSubscription;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import app.activity.base.IAccountChooserProvider;
import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.persistent.AppConfig;
import app.shared.ui.component.AccountChoicerView;
import app.shared.web.WebAppParams;

import webdriver.WebAppType;

import app.root.UiHelper;

public class BalancesWebAppFragment extends RestWebAppFragment<BalancesWebAppSubscription> implements ConfigMenuProvider, IAccountChooserProvider {
    @Override
    public BalancesWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        return new BalancesWebAppSubscription(key, webAppParams);
    }

    /**
     * Arguments are passed as given, so a null bundle leaves the fragment without arguments until
     * the container adds the account keys.
     */
    public static BalancesWebAppFragment getInstance(Bundle arguments) {
        BalancesWebAppFragment instance = new BalancesWebAppFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.VISIBLE;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = super.configItemsList();
        // The privacy mode item is appended after the base class items; the cast requires the
        // hosting activity to be a BaseActivity.
        UiHelper.addPrivacyModeConfig(
                (BaseActivity) getActivity(), list);
        return list;
    }

    @Override
    public boolean configItemsPresent() {
        // The menu is offered when the privacy mode feature is allowed (called with true) or the
        // app config holds a privacy mode setting, matching the only item this class adds.
        return AllowedFeatures.privacyModeSetting.isAllowed(true) || AppConfig.instance.hasPrivacyModeConfig();
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        return IAccountChooserProvider.getAccountChoicerViewOf(this);
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        // The base setup runs first; the retained instance is what the container later finds again
        // by WEBAPP_FRAGMENT_TAG after a configuration change.
        super.onCreateGuarded(savedInstanceState);

        // keep the fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
        IAccountChooserProvider.showAccountChooserOf(this, show);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO_JSI;
    }
}
