/*
 * Keeps a web app in step with the user's Lens state by reloading it whenever that state changes.
 * The constructor records the current account's id, and observeUserState decides whether init
 * registers this object with LensStatesManager and release unregisters it. When a change arrives
 * with differing old and new states, loadUrl is posted to the host activity's UI thread. Init data
 * is the sanitized all-accounts value from webAppParams, and account-change init data reuses it.
 */
package sab.gt.activity.melneno.restapiwebapp.lens;

import android.app.Activity;

import account.Account;
import control.Control;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import app.shared.web.WebAppParams;
import text.CoreUtils;
import webdriver.RestWebAppType;

/**
 * <p>
 * A base class for web apps which require reloading if the user state changes
 * <p>
 */
@SuppressWarnings({ "SameReturnValue", "WeakerAccess" })
public abstract class LensAccountAwareWebApp extends RestWebAppInitDataLogic implements LensStatesManager.UserStateListener {

    // Fixed at construction so that the registration in init and the removal in release are always
    // paired.
    public final boolean observeUserState;
    // Stays null when no account is current at construction, and is not updated afterwards.
    public String accountId;

    public LensAccountAwareWebApp(ActivityHost transitionHandler, RestWebAppType restWebAppType, boolean observeUserState,
                                  WebAppParams webAppParams) {
        super(transitionHandler, restWebAppType, webAppParams);

        // Remember the id of the current account
        Account account = Control.getInstance().getCurrentAccount();
        if (account != null) {
            accountId = account.getAccountId();
        }
        this.observeUserState = observeUserState;
    }

    @Override
    public void release() {
        if (observeUserState) {
            // Removal happens only when observeUserState is set, which is the only case in which
            // init added the listener.
            LensStatesManager.getInstance().removeListener(this);
        }
        super.release();
    }

    public String getInitData(Account account) {
        // The account argument is ignored, and the result is an empty string when webAppParams is
        // null.
        return webAppParams != null ? CoreUtils.sanitize(webAppParams.getValueForAllAccounts()) : "";
    }

    public String getAccountChangeInitData(Account account) {
        return getInitData(account);
    }

    public boolean isAccountAware() {
        return true;
    }

    @Override
    public void init() {
        // Listener registration follows the start of the loading, and release removes it before
        // the superclass tears down.
        super.init();
        if (observeUserState) {
            LensStatesManager.getInstance().addListener(this);
        }
    }

    public final void refreshWebApp() {
        loadUrl();
    }

    @Override
    public void onUserStateChanged(String subjectKey, LensStatesManager.UserState oldState, LensStatesManager.UserState newState) {
        // A notification whose old and new states are the same causes no reload.
        if (oldState != newState) {
            Activity activity = host.activity();
            // With no activity attached, the change is dropped and nothing retries the reload.
            if (activity != null) {
                activity.runOnUiThread(this::refreshWebApp);
            }
        }
    }
}
