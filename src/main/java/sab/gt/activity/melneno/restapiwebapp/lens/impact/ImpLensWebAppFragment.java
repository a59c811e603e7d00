/*
 * Shows the Impact Lens web app. It creates an ImpLensSubscription for the current account, uses a
 * scrolling layout and the RestApi_SSO web app type, and supports privacy mode, adding its toggle
 * to the config menu. A custom FragmentDelegate moves subscription release to the pause hook. The
 * instance is retained across configuration changes. A REFRESH_WEB_APP activity result makes a
 * loaded page refresh itself.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.impact;

import android.content.Intent;
import android.os.Bundle;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import app.activity.base.FragmentDelegate;
import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.compat.AndroidResources;
import app.root.UiHelper;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.RequestCodes;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;
import app.shared.web.WebPageFlag;
import webapp.lens.ImpLensSubscription;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;

import webdriver.WebAppType;

/**
 * <p>
 * A fragment that shows the Impact Lens web app.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class ImpLensWebAppFragment<Subs extends ImpLensSubscription> extends RestWebAppFragment<Subs> implements ConfigMenuProvider {

    @Override
    public Subs newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        // Unchecked cast to Subs. Subclasses that narrow Subs override this method, as
        // SolvaLixWebAppFragment does.
        return (Subs) new ImpLensSubscription(subscriptionKey, webAppParams, Control.getInstance().getCurrentAccount());
    }

    public static ImpLensWebAppFragment<ImpLensSubscription> getImpDashFragmentInstance(Bundle arguments) {
        ImpLensWebAppFragment<ImpLensSubscription> impLensFragment = new ImpLensWebAppFragment<>();
        impLensFragment.setArguments(arguments);
        return impLensFragment;
    }

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        // A back press while the web app is loaded yields HIDDEN.
        return ViewState.HIDDEN;
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.IMPACT_LENS);
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        boolean allowPrivacyToggle = true;
        // When the arguments hold no WebAppParams, the toggle stays allowed, subject only to the
        // superclass check.
        WebAppParams webAppParams = WebHtmlUtil.getWebAppUrlData(getArguments());
        if (webAppParams != null) {
            // A long disclosure in the display rules disables the toggle. For example, when
            // hasLongDisclosure is true the result is false, whatever the superclass returns.
            allowPrivacyToggle = !WebPageFlag.hasLongDisclosure(webAppParams.getDisplayRules());
        }
        return allowPrivacyToggle && super.isPrivacyModeToggleEnabled();
    }

    @Override
    public boolean supportsAccountChange() {
        return true;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    //region Logger
    @Override
    public String loggerName() {
        return "ImpLensWebAppFragment";
    }
    //endregion

    @Override
    public FragmentDelegate createFragmentLogic() {
        return new FragmentDelegate(this) {

            // Empty on purpose, so the delegate's normal release path does nothing. onPauseHook
            // calls the inherited release instead, so the subscription is released on every pause.
            @Override
            public void releaseSubscription() { /* Released from onPauseHook only */ }

            @Override
            public void onPauseHook() {
                super.releaseSubscription();
            }
        };
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The refresh message is sent only when the page has loaded; otherwise it is dropped. The
        // superclass still receives every result.
        if (requestCode == RequestCodes.REFRESH_WEB_APP && pageLoaded()) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Called after super.onCreateGuarded. The fragment instance, with its subscription state,
        // survives configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> pageConfigContexts = super.configItemsList();
        // Assumes the host activity is a BaseActivity, and appends the privacy item to the list
        // built by the superclass.
        UiHelper.addPrivacyModeConfig((BaseActivity) getActivity(), pageConfigContexts);
        return pageConfigContexts;
    }

    @Override
    public boolean configItemsPresent() {
        // The menu counts as present when the superclass has items or the privacyModeSetting
        // feature check passes.
        return super.configItemsPresent() || AllowedFeatures.privacyModeSetting.isEnabled(true);
    }
}
