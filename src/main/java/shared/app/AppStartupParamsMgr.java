package shared.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.auth.token.AuthCodeHolder;
import app.config.AppServices;
import control.ConnectionErrorReason;
import control.LogoffReason;
import sab.gt.app.TwsApp;
import ssoserver.SsoAction;
import text.HttpError;
import utils.MessageUtils;

/**
 * The parameters the app was opened with (the launch Intent's data, set by LauncherActivity) and
 * the startup mode they select. A startup mode tells the start and login screens whether a login
 * is needed, how the login screen looks and what to open afterwards. Without open parameters
 * there is no startup mode and the app starts normally.
 */
public final class AppStartupParamsMgr {

    /** Whether the startup mode needs a logged in session. */
    public enum LoginMode {
        LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED_DROP_TO_WELCOME
    }

    /**
     * The startup modes. Each is selected by its key among the open parameters; logoutState is
     * the logoff reason used when the mode forces a logout.
     */
    public enum StartupMode {
        EMAIL_VERIFICATION("emailVerification", LoginMode.NO_LOGIN_REQUIRED, LogoffReason.EMAIL_VERIFY_STARTUP_MODE, false, false),
        DEPOSIT_FUNDS("depositFunds", LoginMode.LOGIN_REQUIRED, LogoffReason.DEPOSIT_FUNDS_STARTUP_MODE, true, true),
        FINISH_APPLICATION("finishApplication", LoginMode.LOGIN_REQUIRED, LogoffReason.FINISH_APPLICATION_STARTUP_MODE, true, true),
        OTHER_SSO_ACTION("otherSSOAction", LoginMode.LOGIN_REQUIRED, LogoffReason.FINISH_OTHER_SSO_STARTUP_MODE, true, false),
        OPTION_EXPIRATION("optionExpiration", LoginMode.LOGIN_REQUIRED, LogoffReason.OPTION_EXPIRATION_STARTUP_MODE, true, false),
        PROMOTION_NOTIFICATION("push_type", LoginMode.NO_LOGIN_REQUIRED, LogoffReason.PROMOTION_NOTIFICATION, true, false),
        TRADES("trades", LoginMode.LOGIN_REQUIRED, LogoffReason.TRADES_STARTUP_MODE, true, false),
        DIRECT_DEBIT("directDebit", LoginMode.LOGIN_REQUIRED, LogoffReason.REGULAR, true, true),
        DH_AUTHENTICATION("authCode", LoginMode.LOGIN_REQUIRED, LogoffReason.REGULAR, false, false),
        RTAO("rtao", LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME, LogoffReason.REGULAR, true, false);

        private final String m_key;
        private final LoginMode m_loginMode;
        private final LogoffReason m_logoutState;
        private final boolean m_autoLoginAllowed;
        private final boolean m_liveReadWriteRequired;
        private SsoAction m_ssoAction;

        StartupMode(String key, LoginMode loginMode, LogoffReason logoutState, boolean autoLoginAllowed,
                    boolean liveReadWriteRequired) {
            m_key = key;
            m_loginMode = loginMode;
            m_logoutState = logoutState;
            m_autoLoginAllowed = autoLoginAllowed;
            m_liveReadWriteRequired = liveReadWriteRequired;
        }

        public String key() {
            return m_key;
        }

        public LoginMode loginMode() {
            return m_loginMode;
        }

        public LogoffReason logoutState() {
            return m_logoutState;
        }

        public boolean autoLoginAllowed() {
            return m_autoLoginAllowed;
        }

        /** Money movement and applications need the live account... */
        public boolean liveModeRequire() {
            return m_liveReadWriteRequired;
        }

        /** ...with read/write access. */
        public boolean rwModeRequire() {
            return m_liveReadWriteRequired;
        }

        /** A running session of another kind is logged out when the app is opened again in this mode. */
        public boolean logoutOnDuplicateRun() {
            return m_liveReadWriteRequired;
        }

        /** The login screen is started again so that it shows this mode. */
        public boolean restartLoginActivity() {
            return m_loginMode == LoginMode.LOGIN_REQUIRED;
        }

        /** The login screen shows the hints the open parameters carry. */
        public boolean customizeLoginScreen() {
            return loginHint() != null || loginHint2() != null;
        }

        /** The live/paper chooser is offered only when the mode does not require live. */
        public boolean loginModeChooserEnabled() {
            return !m_liveReadWriteRequired;
        }

        /**
         * Closing the common web app container (Gen2WebViewActivity) ends the mode: the modes that
         * open an SSO web app (email verification, deposit, application, other SSO action).
         */
        public boolean resetOnCommonWebappContainerClose() {
            return this == EMAIL_VERIFICATION || this == DEPOSIT_FUNDS || this == FINISH_APPLICATION || this == OTHER_SSO_ACTION;
        }

        public boolean handlesInAppNotification() {
            return this == PROMOTION_NOTIFICATION;
        }

        public String loginHint() {
            return getParams().get("loginHint");
        }

        public String loginHint2() {
            return getParams().get("loginHint2");
        }

        public boolean showLoginLabel() {
            return !customizeLoginScreen();
        }

        public boolean showLoginDescription() {
            return !customizeLoginScreen();
        }

        /** A wrong user name or password is shown at the user name field. */
        public boolean userNameRelatedError(HttpError reason) {
            return reason == ConnectionErrorReason.INVALID_CREDENTIALS;
        }

        public String loginErrorMsg(HttpError reason) {
            return reason == null ? "" : reason.getDetail();
        }

        public void setSsoAction(SsoAction ssoAction) {
            m_ssoAction = ssoAction;
        }

        public SsoAction ssoAction() {
            return m_ssoAction;
        }

        /** Goes on without login: a web app for email verification, else the callback. */
        public void proceedInMode(Activity activity) {
            proceedInMode(activity, null);
        }

        public void proceedInMode(Activity activity, Runnable callback) {
            MessageUtils.logWithFlag("AppStartupParamsMgr.proceedInMode " + this + " in " + activity, true);
            if (this == EMAIL_VERIFICATION) {
                activity.startActivity(new Intent(activity, AppServices.activityRegistry().gen2WebViewClass()));
            }
            if (callback != null) {
                callback.run();
            }
        }

        static StartupMode byKey(Map<String, String> params) {
            for (StartupMode mode : values()) {
                if (params.containsKey(mode.m_key)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /** The open parameters. */
    public static class Params extends HashMap<String, String> {
        public Params(Map<String, String> params) {
            super(params);
        }

        /** The authorization code and region of a DH_AUTHENTICATION start. */
        public AuthCodeHolder getAuthCode() {
            return new AuthCodeHolder(get("authCode"), get("region"));
        }
    }

    private static final AppStartupParamsMgr INSTANCE = new AppStartupParamsMgr();

    private Uri m_data;
    private Params m_params = new Params(Collections.<String, String>emptyMap());
    private StartupMode m_startupMode;
    private boolean m_consumed;
    private LogoffReason m_logoffReason;

    private AppStartupParamsMgr() {
    }

    public static AppStartupParamsMgr instance() {
        return INSTANCE;
    }

    public static AppStartupParamsMgr getInstance() {
        return INSTANCE;
    }

    /** Keeps the parameters of the launch Intent's data and selects the startup mode. */
    public synchronized void setOpenParams(Uri data, Map params) {
        setStartupParams(data, params);
    }

    public synchronized void setStartupParams(Uri data, Map params) {
        m_data = data;
        m_params = new Params(params == null ? Collections.<String, String>emptyMap() : params);
        m_startupMode = StartupMode.byKey(m_params);
        m_consumed = false;
        MessageUtils.logWithFlag("AppStartupParamsMgr: startupMode=" + m_startupMode + " data=" + data, true);
    }

    public Map<String, String> appOpenParams() {
        return m_params;
    }

    public static Params getParams() {
        return INSTANCE.m_params;
    }

    public static StartupMode getStartupMode() {
        return INSTANCE.m_startupMode;
    }

    public static StartupMode startupMode() {
        return INSTANCE.m_startupMode;
    }

    public static boolean isStartupMode(StartupMode mode) {
        return mode != null && INSTANCE.m_startupMode == mode;
    }

    public boolean isEmailVerification() {
        return m_startupMode == StartupMode.EMAIL_VERIFICATION;
    }

    /** A startup mode changes the login screen. */
    public boolean isCustomStartup() {
        return m_startupMode != null;
    }

    public static boolean isRtaoMode() {
        return INSTANCE.m_startupMode == StartupMode.RTAO;
    }

    /** Without a startup mode, or in one that does not need read/write, a read-only session may stay. */
    public static boolean allowsReadOnly() {
        StartupMode mode = INSTANCE.m_startupMode;
        return mode == null || !mode.rwModeRequire();
    }

    /** True once the parameters have been used by a login (they are then not applied again). */
    public static boolean isConsumed() {
        return INSTANCE.m_consumed;
    }

    /** A promotion is posted unless the app is open in that same promotion. */
    public static boolean isPromotionEnabled(String promotionKey) {
        return !(isStartupMode(StartupMode.PROMOTION_NOTIFICATION)
                && promotionKey != null && promotionKey.equals(INSTANCE.m_params.get(StartupMode.PROMOTION_NOTIFICATION.key())));
    }

    /** The startup is done (LoginSubscription.onStartupDone): the parameters count as used. */
    public static void setLogoffReason(LogoffReason logoffReason) {
        INSTANCE.m_logoffReason = logoffReason;
        INSTANCE.m_consumed = true;
    }

    public static LogoffReason getLogoffReason() {
        return INSTANCE.m_logoffReason;
    }

    /** Forgets the parameters but keeps the mode. */
    public static void clearParams() {
        INSTANCE.m_params = new Params(Collections.<String, String>emptyMap());
        INSTANCE.m_data = null;
    }

    /** Leaves the startup mode and tells the screens waiting for it. */
    public static void resetStartupMode() {
        StartupMode removed = INSTANCE.m_startupMode;
        INSTANCE.m_startupMode = null;
        if (removed != null && TwsApp.getInstance() != null) {
            Intent intent = new Intent("sab.gt.startup-mode.removed");
            intent.putExtra("sab.gt.startup-mode.name", removed.name());
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(intent);
        }
    }

    /** Forgets parameters and mode. */
    public static void reset() {
        clearParams();
        resetStartupMode();
        INSTANCE.m_consumed = false;
    }

    /** The startup mode named in an intent (a login intent or the mode-removed broadcast); null when none. */
    public static StartupMode parseStartupParams(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra("sab.gt.startup-mode.name");
        if (name == null) {
            return null;
        }
        try {
            return StartupMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
