/*
 * Base login screen that subclasses specialise with their own login logic type and maintenance
 * sheet. Creation first handles a shutdown request, then either starts a forwarded intent or
 * recovery flow, or runs auto-login, which may end in a login with stored tokens. Login attempts
 * pass through a one-second throttle and a login-state check before credentials reach the
 * connection. Between resume and pause a maintenance banner is kept in sync with polled messages.
 * The page menu offers live and paper login actions, and their states are refreshed each time the
 * config dialog is prepared.
 */
package sab.gt.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import app.activity.base.BaseActivityController;
import app.client.Client;
import app.client.LoginSubscription;
import app.client.TwsPlatform;

import app.auth.token.AuthResultHandler;

import com.connection.auth2.LoadedTokenDataList;

import app.connection.TwsPushConnectionHandler;

import app.root.RootActivityHolder;
import app.root.UiHelper;

import login.UserCredentials;

import app.activity.base.Describable;
import app.activity.base.PageConfigurationDialog;
import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.image.BaseStartupActivity;
import sab.gt.activity.image.WelcomeActivity;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.login.BaseLoginLogic;
import app.shared.activity.login.MaintenanceManager;
import shared.app.AppStartupParamsMgr;
import shared.app.AutoLogoutMgr;
import shared.app.BaseTwsPlatform;
import shared.app.WorkerThreadManager;
import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.ui.TwsToolbar;
import sab.gt.shared.ui.tooltip.Tooltip;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import utils.MessageUtils;

import app.compat.AndroidResources;

import text.CoreUtils;
import text.HttpError;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class BaseMainLoginActivity<T extends BaseLoginLogic>
        extends LoginAbstractActivity<T>
        implements Describable, ConfigMenuProvider
{
    /**
     * Intent extra, read from the forwarded start intent, that tells checkLogoutWithKeepTokens to
     * skip one token login.
     */
    private static final String S_NO_AUTHENTICATE_EXTRA = "sab.gt.activity.login.no_auth";
    /**
     * Key of the nested Intent extra that is forwarded on first creation; onSave/onRestore also
     * use it as the key of the saved skip-login flag.
     */
    private static final String S_START_INTENT = "sab.gt.activity.login.startIntent";

    /**
     * Tri-state: null means the forwarded intent has not been read yet, so
     * checkLogoutWithKeepTokens reads it only once.
     */
    private Boolean m_doNotTryAuthenticate;

    private View m_maintenanceBanner;
    private TextView m_maintenanceLabel;

    /**
     * Time in milliseconds of the last login attempt that got past the throttle in
     * blockedOrNotAllowed.
     */
    protected long m_lastBlockAttempt = 0;
    /**
     * Set by the auto-login callbacks and by onTokensLoaded; no code in this class sets it back to
     * false.
     */
    private boolean m_autoLoginInProgress = false;

    private boolean getBooleanExtra(String p_extraName)
    {
        return getIntent().getBooleanExtra(p_extraName, false);
    }

    /**
     * Empty hook that subclasses can override; it runs first in onCreateGuardedInt.
     */
    public void initUseSsl()
    {
    }

    @Override
    public boolean isHandleStartupMode()
    {
        return false;
    }

    @Override
    public boolean isFullAccessLogin()
    {
        return false;
    }

    /**
     * Creation is refused while the app is not ready or the collapse simulation flag is on, and
     * the flag case is logged.
     */
    @Override
    public boolean allowedToCreate(boolean fromOnCreate)
    {
        if (BaseUIUtil.s_simulateCollapseAll)
        {
            MessageUtils.logError("not allowed to create - s_simulateCollapseAll on " + this);
        }

        return TwsApp.isReady() && !BaseUIUtil.s_simulateCollapseAll;
    }

    /**
     * Registration and the forwarded intent are handled only on first creation, while the recovery
     * check also runs after recreation. The login flow runs only when neither of them started
     * another activity.
     */
    @Override
    public void onCreateGuardedInt(Bundle savedInstanceState)
    {
        initUseSsl();
        boolean activityStarted = false;
        if (savedInstanceState == null)
        {
            Client.getInstance().registerLoginActivity(this);

            Intent forwardedIntent = getIntent().getParcelableExtra(S_START_INTENT);
            if (forwardedIntent != null)
            {
                // Sets the class loader so that WebAppParams parcelables in the forwarded extras
                // can be unmarshalled.
                forwardedIntent.setExtrasClassLoader(WebAppParams.class.getClassLoader());
                startActivity(forwardedIntent);
                activityStarted = true;
            }
        }
        activityStarted |= LorvaViaFragmentController.startRecoveryIfNeeded(this);
        if (!activityStarted)
        {
            activityNotStartedLogin(savedInstanceState);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        // A shutdown request saves the key on the worker thread if one exists (inline if not),
        // finishes and shuts the platform down. It returns before super, so no layout or banner is
        // set up.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("sab.gt.app.shutdown"))
        {
            WorkerThreadManager.Worker mgr = WorkerThreadManager.getWorker();
            if (mgr != null)
            {
                mgr.post(this::tryToSaveStKey);
            }
            else
            {
                tryToSaveStKey();
            }

            finish();
            TwsPlatform.requireInstance().shutdown(true, true, false);
            return;
        }
        super.onCreateGuarded(savedInstanceState);

        // Clear the last active root
        RootActivityHolder.clearRoot();
        AutoLogoutMgr.reset();

        if (savedInstanceState == null)
        {
            MessageUtils.logWithFlag("RaltaRa-Request-Ignore-Battery-Optimization:" + TwsPushConnectionHandler.describeFullState(this), true);
        }

        // This branch needs a null savedInstanceState, so the logic is handed null, and dialog 140
        // is shown in place of onCreateGuardedInt.
        if (savedInstanceState == null && TwsPushConnectionHandler.shouldShowPushPrompt(this, false))
        {
            m_logic.setSavedState(savedInstanceState);
            showDialog(140);
        }
        else
        {
            onCreateGuardedInt(savedInstanceState);
        }

        // The banner lookup comes after the login flow and assumes the layout has
        // R.id.gstat_maintenance_banner; a click opens the subclass's maintenance sheet.
        m_maintenanceBanner = findViewById(R.id.gstat_maintenance_banner);
        m_maintenanceBanner.setOnClickListener(v ->
        {
            createMaintenanceBottomSheet().show(getSupportFragmentManager(), "");
        });

        m_maintenanceLabel = m_maintenanceBanner.findViewById(R.id.maintenance_label);

        MaintenanceManager.getInstance().onCreate(savedInstanceState);
    }

    /**
     * Saves the session token key (StTokenController.saveToken, whose log names it "saveStKey")
     * when logged in and token storage is on; no key change, so the expiry time is kept.
     */
    private void tryToSaveStKey()
    {
        BaseClient.getInstance().getTaskRunner().saveIfAllowed(false);
    }

    /**
     * The soft keyboard warning is checked only when the flag set by the auto-login callback is
     * still false.
     */
    public void activityNotStartedLogin(Bundle savedInstanceState)
    {
        autoLogin(savedInstanceState);
        if (!isAutoLoginInProgress())
        {
            m_logic.checkSoftKeyboardWarning();
        }
    }

    public abstract TwsBottomSheetDialogFragment createMaintenanceBottomSheet();

    /**
     * Returns early when a startup mode forbids auto-login. In the callback, a started auto-login
     * sets the flag. Otherwise, a stored-token login runs only on first creation, with the login
     * state active and the intent extras holding "sab.gt.form.login.ro".
     */
    public void autoLogin(Bundle savedInstanceState)
    {
        Intent startupIntent = getIntent();
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode != null && !mode.autoLoginAllowed())
        {
            return;
        }
        BaseLoginLogic.checkAutoLogin(
                savedInstanceState,
                Client.getInstance().getConnection().isLoginStateActive(),
                startupIntent,
                (autoLoginStarted) -> BaseTwsPlatform.runOnUiThread(() ->
                {
                    if (autoLoginStarted)
                    {
                        m_autoLoginInProgress = true;
                    }
                    else
                    {
                        BaseBundle startup_params = startupIntent.getExtras();
                        LoginSubscription conn = Client.getInstance().getConnection();

                        if (conn.isLoginStateActive()
                                && savedInstanceState == null
                                && startup_params != null
                                && startup_params.containsKey("sab.gt.form.login.ro"))
                        {
                            doLoginWithAvailableTokens();
                        }
                    }
                })
        );

    }

    /**
     * Same check as autoLogin but with no saved state or intent; when no auto-login starts it
     * falls back to checkLogoutWithKeepTokens.
     */
    public void autoLoginOnResume()
    {
        BaseLoginLogic.checkAutoLogin(
                null,
                Client.getInstance().getConnection().isLoginStateActive(),
                null,
                (autoLoginStarted) -> BaseTwsPlatform.runOnUiThread(() ->
                {
                    if (autoLoginStarted)
                    {
                        m_autoLoginInProgress = true;
                    }
                    else
                    {
                        checkLogoutWithKeepTokens();
                    }
                })
        );
    }

    /**
     * Acts only while login progress is active. The skip flag is used once: a resume with the
     * extra set to true skips the login and clears the flag, and the next resume logs in with the
     * available tokens.
     */
    public void checkLogoutWithKeepTokens()
    {
        if (Client.getInstance().getConnection().isLoginProgressActive())
        {
            Intent secondVisitToLogin = getIntent();
            Intent intention = secondVisitToLogin != null
                    ? secondVisitToLogin.getParcelableExtra(S_START_INTENT)
                    : null;
            if (m_doNotTryAuthenticate == null)
            {
                m_doNotTryAuthenticate = intention != null && intention.getBooleanExtra(S_NO_AUTHENTICATE_EXTRA, false);
            }
            MessageUtils.logWithFlag(String.format("BaseMainLoginActivity.checkLogoutWithKeepTokens:%s",
                    m_doNotTryAuthenticate ? "do NOT login" : "login with available tokens"), true);
            if (m_doNotTryAuthenticate)
            {
                m_doNotTryAuthenticate = false;
            }
            else
            {
                doLoginWithAvailableTokens();
            }
        }
    }

    /**
     * An empty token list is ignored; otherwise the paid login starts and the flag is set.
     */
    private void onTokensLoaded(LoadedTokenDataList tokenDataList)
    {
        if (!tokenDataList.isEmpty())
        {
            onPaidLoginClick(tokenDataList);
            m_autoLoginInProgress = true;
        }
    }

    public final boolean isAutoLoginInProgress()
    {
        return m_autoLoginInProgress;
    }

    /**
     * blockedOrNotAllowed is evaluated first, so each click passes through the throttle and stamps
     * it. The login is dropped only when the check fails and the loaded data is empty; otherwise
     * doPaidLogin runs.
     */
    @Override
    public void onPaidLoginClick(LoadedTokenDataList loadedData)
    {
        if (blockedOrNotAllowed() && CoreUtils.isEmptyMap(loadedData))
        {
            return;
        }
        doPaidLogin(loadedData);
    }

    /**
     * Tokens load asynchronously, and the result is handed to onTokensLoaded on the UI thread.
     */
    public void doLoginWithAvailableTokens()
    {
        Client.getInstance().loadTokens(tokenDataList -> BaseTwsPlatform.runOnUiThread(() -> onTokensLoaded(tokenDataList)));
    }

    private void doPaidLogin(LoadedTokenDataList loadedData)
    {
        if (MessageUtils.isExtLogEnabled()) MessageUtils.logDebug("loginPressed");
        // Only non-null credentials reach the connection's onLoginSucceeded; null credentials end
        // the flow without effect.
        var handler = new AuthResultHandler(loadedData, this)
        {
            @Override
            public void deliver(UserCredentials uc)
            {
                if (!UserCredentials.isNullCredentials(uc))
                {
                    Client.getInstance().getConnection().onLoginSucceeded(uc);
                }
            }
        };
        validatePaidUserCredentials(handler);
    }

    /**
     * Throttle window of 1000 ms, or a busy state. Example: last attempt at 10,000 ms and a call
     * at 10,600 ms gives 600 < 1000, so the call is blocked.
     */
    public boolean blocked()
    {
        return (System.currentTimeMillis() - m_lastBlockAttempt < 1_000) || states().isBusy();
    }

    /**
     * The timestamp is updated only when not blocked, so attempts that are ignored do not extend
     * the window. The timestamp is set before the login-state check, so an attempt rejected for
     * state still starts a new window.
     */
    public boolean blockedOrNotAllowed()
    {
        if (blocked())
        {
            MessageUtils.logInfo("Too frequent attempt to login. Ignoring.");
            return true;
        }
        else
        {
            m_lastBlockAttempt = System.currentTimeMillis();
        }
        LoginSubscription conn = Client.getInstance().getConnection();
        if (!conn.isLoginStateActive())
        {
            MessageUtils.logInfo("Finish login in progress. Ignoring.");
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // In Rtao mode Back exits the app; otherwise it clears the Rtao welcome setting and
        // returns to the welcome activity.
        if (AppStartupParamsMgr.isRtaoMode())
        {
            finish();
            TwsPlatform.requireInstance().exit(true);
        }
        else
        {
            AppConfig.instance.setRtaoWelcomeScreen(false);
            BaseStartupActivity.finishAndStartWelcomeActivity(this, false, false);
        }
    }

    public void onLoginError(HttpError error)
    {
        clearPasswordIfNeeded();
    }

    /**
     * Acts only once per started login: it clears the password, reinitialises the username, and
     * resets the started flag so later errors leave the fields alone.
     */
    public void clearPasswordIfNeeded()
    {
        LoginSubscription conn = Client.getInstance().getConnection();
        if (conn.isLoginStarted())
        {
            editPassword().setText("");
            initUsername();
            conn.setLoginStarted(false);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        switch (id)
        {
            // Dialog id 2 is the exit dialog; other ids go to the superclass.
            case 2:
                return UiHelper.createExitDialog(this);
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        super.onSaveInstanceStateGuarded(outState);
        // The flag is saved only once it has been decided, so a restore without the key leaves it
        // null and it is read from the intent again.
        if (m_doNotTryAuthenticate != null)
        {
            outState.putBoolean(S_START_INTENT, m_doNotTryAuthenticate);
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState)
    {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        if (savedInstanceState.containsKey(S_START_INTENT))
        {
            m_doNotTryAuthenticate = savedInstanceState.getBoolean(S_START_INTENT);
        }
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // Shows the banner with the maintenance message. The visibility is driven by
        // isNotBlank(message) as passed to setVisibleOrGone. Polling stops in onPause, so it only
        // runs while the screen is in the foreground.
        MaintenanceManager.getInstance().start(message -> {
            BaseUIUtil.setVisibleOrGone(m_maintenanceBanner, CoreUtils.isNotBlank(message));
            // The label may be missing from the banner layout, so it is updated only when found.
            if (m_maintenanceLabel != null)
            {
                m_maintenanceLabel.setText(message);
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MaintenanceManager.getInstance().stop();
    }


    @Override
    public boolean supportsBottomSheetConfigMenu()
    {
        return false;
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        // Three menu actions: live login turns the chooser off, paper login turns it on, and the
        // FAQ opens the paper trading link. onPrepareDialog refreshes these same three titles.
        List<PageConfigContext> list = new ArrayList<>();
        list.add(new PageConfigContext(AndroidResources.getString(R.string.LIVE_LOGIN), PageConfigContext.PageConfigType.ACTION, () -> {
            m_logic.setChooserEnabled(false);
        }, null, "LIVE_LOGIN"));
        list.add(new PageConfigContext(AndroidResources.getString(R.string.PAPER_LOGIN), PageConfigContext.PageConfigType.ACTION, () -> {
            m_logic.setChooserEnabled(true);
        }, null, "PAPER_LOGIN"));
        list.add(new PageConfigContext(AndroidResources.getString(R.string.PAPER_LOGIN_FAQ), PageConfigContext.PageConfigType.ACTION, () -> {
            m_logic.showPaperTradingLink();
        }, null, "PAPER_LOGIN_FAQ"));
        return list;
    }

    @Override
    public boolean supportsTooltips()
    {
        return true;
    }

    /**
     * Acts only when a startup mode is set and the client has no login data. Returns true when it
     * has navigated away: to welcome, into the mode's own flow, or to a restarted login activity.
     */
    public boolean handleStartupMode()
    {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode != null && !Client.getInstance().hasLoginData())
        {
            switch (mode.loginMode())
            {
                case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                    BaseStartupActivity.finishAndStartWelcomeActivity(this);
                    return true;
                case NO_LOGIN_REQUIRED:
                    mode.proceedInMode(this);
                    return true;
                default:
                    // Restarts only when the mode name stored in the intent differs from the
                    // current mode's name; a match falls through and returns false.
                    if (mode.restartLoginActivity())
                    {
                        String prevModeName = getIntent().getStringExtra("sab.gt.startup-mode.name");
                        if (!CoreUtils.stringsEqual(prevModeName, mode.name()))
                        {
                            BaseStartupActivity.startLoginActivity(this, true);
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * The navigation view acts as Back only when the welcome screen should be shown; otherwise it
     * is hidden.
     */
    public void initToolbar(int toolbarId)
    {
        TwsToolbar toolbar = findViewById(toolbarId);
        View view = toolbar.getNavigationView();
        if (view != null)
        {
            if (WelcomeActivity.shouldShowWelcome())
            {
                view.setOnClickListener(v -> onBackPressed());
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void showProdPaperInvalidLoginTooltip(Tooltip tooltip)
    {
        if (m_logic != null)
        {
            m_logic.showLoginTooltip(tooltip);
        }
    }

    /**
     * Returns null when no login logic is attached.
     */
    public Tooltip createProdPaperInvalidLoginTooltip(Runnable r)
    {
        return m_logic != null ? m_logic.createPaperTooltip(r) : null;
    }

    @Override
    public RootActivityHolder description()
    {
        return RootActivityHolder.NONE;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        // For the page config dialog, pairs each menu title with its current state from the logic,
        // in the order configItemsList uses, before the superclass prepares the dialog.
        if (id == BaseActivityController.DIALOG_PAGE_CONFIG
                && dialog instanceof ConfigMenuCallback)
        {
            final int itemsCount = 3;
            List<Pair<String, Boolean>> observables = new ArrayList<>(itemsCount);
            observables.add(new Pair<>(AndroidResources.getString(R.string.LIVE_LOGIN), m_logic.canShowChooser()));
            observables.add(new Pair<>(AndroidResources.getString(R.string.PAPER_LOGIN), m_logic.canShowPlainLogin()));
            observables.add(new Pair<>(AndroidResources.getString(R.string.PAPER_LOGIN_FAQ), m_logic.isPaperTradingVisible()));
            ((PageConfigurationDialog) dialog).onMenuItemsChanged(observables);
        }

        super.onPrepareDialog(id, dialog, args);
    }
}
