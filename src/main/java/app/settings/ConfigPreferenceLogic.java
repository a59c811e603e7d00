/*
 * Wires the settings screens' preferences to their stored values and change handlers. Each setup
 * method looks up a preference by key in the host fragment, sets its checked state or summary from
 * AppConfig or the session, and attaches a listener. Switches whose value goes to the server build
 * a CapabilitySet and pass it to CapabilityChange.send with a sync task, and those tasks reach the
 * host through the static host getters. The express login dialogs live in fields, so
 * setupExpressLogin must run before its toggle fires.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;

import app.compat.AndroidResources;

import app.config.AppServices;

import control.AllowedFeatures;
import control.Control;

import app.dialogs.NoticeDialog;

import java.security.cert.X509Certificate;

import app.notify2.CapabilityChange;
import app.notify2.CapabilitySet;

import app.root.UiHelper;

import app.activity.base.BaseActivity;
import app.activity.navmenu.BottomNavigationEditorActivity;
import sab.gt.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.config.ConfigCapabilityCallback;
import sab.gt.shared.activity.config.ConfigPreferenceHandler;
import sab.gt.shared.activity.config.PreferenceFragmentHost;
import app.shared.activity.login.LoginDialogs;
import shared.app.BaseClient;
import shared.app.ConnectionWrapper;
import shared.app.ReadOnlyAccessController;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.util.ThemeUtils;

import text.CoreUtils;

import app.auth.token.StTokenController;

import utils.MessageUtils;

/**
 * Sets up the configuration preferences and their listeners.
 */
public class ConfigPreferenceLogic extends ConfigPreferenceHandler {

    /**
     * Appearance mode that applyThemeSetting last sent, stored as the decimal string of
     * ThemeUtils.getAppearanceMode. It starts null, so the first call always sends. Because it is
     * static, every instance and activity shares it.
     */
    public static String lastThemeValue;

    public final PersistentSettingsApi userStorage = UserPersistentStorage.getInstance();

    /**
     * The three express login dialogs are created together in setupExpressLogin and shown from
     * onExpressLoginToggled. They stay null until setupExpressLogin has run.
     */
    public NoticeDialog expressLoginDisableDialog;
    public NoticeDialog expressLoginDialog;
    public NoticeDialog expressLoginAltDialog;

    public ConfigPreferenceLogic(PreferenceFragmentHost f) {
        super(f);
    }

    /**
     * The five static getters below all return the same inherited host. The sync tasks and FX
     * listeners in this package use them to reach the host fragment and its activity.
     */
    public static PreferenceFragmentHost getPreciseOrdersHost(ConfigPreferenceLogic logic) {
        return logic.host;
    }

    public static PreferenceFragmentHost getFxPrecisionHost(ConfigPreferenceLogic logic) {
        return logic.host;
    }

    public static PreferenceFragmentHost getFxPrecisionSyncHost(ConfigPreferenceLogic logic) {
        return logic.host;
    }

    public static PreferenceFragmentHost getBaseCurrencyHost(ConfigPreferenceLogic logic) {
        return logic.host;
    }

    public static PreferenceFragmentHost getComboPositionsHost(ConfigPreferenceLogic logic) {
        return logic.host;
    }

    public Dialog createScreenshotsDialog(Activity activity) {
        return createMessageDialog(R.string.ALLOW_SCREENSHOTS_SUMMARY, activity);
    }

    /**
     * The help text is a format string that gets filled with StTokenController.lifetimeMinutes.
     */
    public Dialog createAutoReconnectDialog(Activity activity) {
        return BaseUIUtil.createMessageDialog(activity,
                String.format(AndroidResources.getString(R.string.AUTO_RECONNECT_HELP_), StTokenController.lifetimeMinutes), null );
    }

    /**
     * The dismiss action and the Yes button both run onExpressLoginDisabled; No has no action of
     * its own. The dialog is built on host.getActivity(), so the fragment must be attached when
     * setupExpressLogin calls this.
     */
    public final NoticeDialog createExpressLoginDisableDialog() {
        NoticeDialog dialog = new NoticeDialog(host.getActivity(), 43);

        Runnable callback = () -> ConfigPreferenceLogic.this.onExpressLoginDisabled();
        dialog.setDismissAction(callback);
        dialog.setMessageRes(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        dialog.setPositiveButton(AndroidResources.getString(R.string.YES), callback);
        dialog.setNegativeButton(AndroidResources.getString(R.string.NO), null);

        return dialog;
    }


    public final Dialog createMessageDialog(int id, Activity activity) {
       return BaseUIUtil.createMessageDialogById(activity, id, null);
    }

    public Dialog createPrivacyModeDialog(Activity activity) {
        return createMessageDialog(R.string.PRIVACY_MODE_SETTING_TOOLTIP_, activity);
    }

    public NoticeDialog getExpressLoginDisableDialog() {
        return expressLoginDisableDialog;
    }

    public NoticeDialog getExpressLoginAltDialog() {
        return expressLoginAltDialog;
    }

    public NoticeDialog getExpressLoginDialog() {
        return expressLoginDialog;
    }

    // -----------------------------------------------------------------

    public static void applyThemeSetting(Activity activity) {
        // Example: mode 1 becomes "1". If lastThemeValue is already "1", the method returns
        // without sending anything.
        final String current = Integer.toString(ThemeUtils.getAppearanceMode(activity));

        if (current.equals(lastThemeValue)) {
            return;
        }

        CapabilitySet capSet = new CapabilitySet();
        // The theme goes under the client type key as the appearance mode's code (0 light, 1 dark).
        capSet.put("ct", current);
        // The anonymous callback reports the given activity as its host and does nothing once the
        // change is applied.
        CapabilityChange.send(capSet, new ConfigCapabilityCallback(capSet, "setupThemePreference", false) {
            @Override public Activity getHostActivity() { return activity; }
            @Override public void onConfigApplied() { }
        });

        // The value is recorded right after the send is handed off, not when it is applied. Later
        // calls with the same mode therefore return early, whatever that send's outcome.
        ConfigPreferenceLogic.lastThemeValue = current;
    }

    // -----------------------------------------------------------------

    public static ReadOnlyAccessController getAccountSettings() {
        return AppServices.getInstance().getReadOnlyAccessController();
    }

    /**
     * Clears the persisted read-only access data, then reads the session again so the express
     * login switch shows the new state.
     */
    public final void onExpressLoginDisabled() {
        getAccountSettings();
        ReadOnlyAccessController.resetPersistentData();
        refreshExpressLoginState();
    }

    // refreshes the express login preference on the UI thread
    public final Runnable keyArrivalRunnable = () -> onReadOnlyKeyArrived();

    public final void refreshExpressLoginPref() {
        refreshExpressLoginState();
    }

    /**
     * Runs through keyArrivalRunnable, which setupExpressLogin hands to the confirm dialog. The
     * refresh is posted with runOnUiThread because it updates a preference. Once the fragment has
     * no activity, the refresh is dropped and a warning is logged.
     */
    public final void onReadOnlyKeyArrived() {
        if (host.getActivity() != null) {
            host.getActivity().runOnUiThread(() -> refreshExpressLoginPref());
        } else {
            MessageUtils.logWarning("Read only key arrival ignored since fragment already detached from activity");
        }
    }

    // -----------------------------------------------------------------
    // PREFERENCE LISTENERS
    // -----------------------------------------------------------------

    // updates the email summary when the value changes
    public static boolean updateEmailSummary(final Preference preference, Preference softRefreshPreference, Object newValue) {
        if (!CoreUtils.objectsEqual(newValue, preference.getSummary())) {
            preference.setSummary(
                CoreUtils.isNotBlank(newValue.toString()) ? newValue.toString() : "example@email.com"
            );
            return true;
        } else {
            return false;
        }
    }

    public final boolean onCustomizeNavBarClicked(Preference preference) {
        // Opens the navigation bar editor for a result under RequestCodes.CUSTOMIZE_NAV_BAR.
        // Returning false leaves the click to the preference's default handling.
        Intent i = BaseUIUtil.createIntent(host.getActivity(), BottomNavigationEditorActivity.class);
        host.getActivity().startActivityForResult(i, RequestCodes.CUSTOMIZE_NAV_BAR);
        return false;
    }

    /**
     * Turning the switch on shows the warning dialog when the last status code equals
     * ReadOnlyAccessController.requiredLevel, and the confirm dialog otherwise. Turning it off
     * asks for confirmation, and a null value shows nothing. The method returns false, so the
     * switch never changes here; it moves only when refreshExpressLoginState reads the session.
     */
    public final boolean onExpressLoginToggled(Preference pref, Object newVal) {
        // show the dialog matching the new value
        if (Boolean.TRUE.equals(newVal)) {
            final Integer lastStatusCode = ConfigPreferenceHandler.getControl().getLastStatusCode();

            if (ReadOnlyAccessController.requiredLevel.equals(lastStatusCode)) {
                expressLoginAltDialog.showIfNeeded();
            } else {
                expressLoginDialog.showIfNeeded();
            }
        } else if (Boolean.FALSE.equals(newVal)) {
            expressLoginDisableDialog.showIfNeeded();
        }

        return false;
    }

    /**
     * Opens the news language screen. Returning false leaves the click to default handling.
     */
    public final boolean onNewsLanguageClicked(Preference preference) {
        host.getActivity().startActivity(NewsLanguageSettingsActivity.getStartIntent(host.getActivity()));
        return false;
    }

    /**
     * The cast assumes a Boolean value. The feedback request runs at most once: it needs the
     * platform feature on, the menu being turned on, a BaseActivity host and the shown flag still
     * clear, and the flag is set right after the request. Returns true so the switch keeps the new
     * value.
     */
    public static boolean onLegacyMenuChanged(FragmentActivity activity, Preference pref, Object newVal) {
        final boolean legacyMenuEnabled = (Boolean) newVal;

        UiHelper.setLegacyMenuEnabled(legacyMenuEnabled);

        if(AllowedFeatures.isPlatformFeatureEnabled() &&
                legacyMenuEnabled &&
                !AppConfig.instance.getLegacyMenuFeedbackShown() &&
                activity instanceof BaseActivity)
        {
            ((BaseActivity) activity).getOrCreateFeedbackLogic().requestFeedback("RevertLegacyNav");
            AppConfig.instance.setLegacyMenuFeedbackShown(true);
        }

        return true;
    }

    /**
     * Sends the new value under key "c". Returning true makes the switch show the new value at
     * once, and ComboPositionsSyncTask adds nothing after the change is applied.
     */
    public final boolean onComboPositionsChanged(Preference preference, Object newVal) {
        CapabilitySet set = new CapabilitySet();
        set.putBoolean("c", (Boolean) newVal);

        CapabilityChange.send(set, new ComboPositionsSyncTask(this, set, "setupComboPosEnable"));

        return true;
    }

    public final boolean onBaseCurrencyToggled(TwoStatePreference showPositionValuePref, Preference pref, Object newValue) {
        boolean isActive = (Boolean) newValue;
        CapabilitySet set = new CapabilitySet();
        // Under key "ipv", on is sent as "b" and off as "c".
        set.put("ipv", isActive ? "b" : "c");

        // The switch stays locked until BaseCurrencyPositionSyncTask.onConfigApplied makes it
        // selectable again, so no second change can start while this one is pending.
        showPositionValuePref.setSelectable(false);

        CapabilityChange.send(set, new BaseCurrencyPositionSyncTask(this, set, "setupShowPositionValuesInBaseCurrency", showPositionValuePref));

        // Returning false keeps the switch unchanged. The sync task sets it from AppConfig once
        // the change is applied.
        return false;
    }

    /**
     * Clicking the SSL switch opens dialog 70 when the host has an activity, and logs an error
     * otherwise.
     */
    public final boolean onSslCertClicked(SwitchPreferenceCompat sslPref, boolean active, Preference pref) {
        Activity activity = host.getActivity();

        if (activity == null) {
            MessageUtils.logError("Config Logic: can't show SSL_CERTIFICATE Dialog due no live Activity.");
        } else {
            activity.showDialog(70);
        }

        // A click on a switch toggles it, so this puts back the stored SSL state. The click only
        // shows the dialog and never changes the setting.
        sslPref.setChecked(active);

        return true;
    }

    // -----------------------------------------------------------------
    // SETUP PREFERENCE
    // -----------------------------------------------------------------

    public TwoStatePreference refreshExpressLoginState() {
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("EXPRESS_LOGIN");

        if (pref != null) {
            boolean isActivated = getAccountSettings().isSessionActive();

            pref.setChecked(isActivated);

            // When the cache manager has its cache enabled, enableExpressLogin stays false and the
            // switch is disabled.
            boolean isDemoAccount = Control.getInstance().getCacheManager().isCacheEnabled();
            boolean isTanAuthenticationUsed = false;
            boolean enableExpressLogin = false;

            // Cases: the cache being on gives a disabled switch. An active session gives an
            // enabled one. An inactive session is disabled only when the mobile auth method is
            // TST, and enabled when it isn't or when there are no params.
            if (!isDemoAccount) {
                // an inactive session can't enable express login while authenticated with AuthMethod.TST
                if (!isActivated) {
                    MobileAuthParams mobileAuthParams = AuthenticationHandler.getMobileAuthParams();
                    isTanAuthenticationUsed = mobileAuthParams != null && mobileAuthParams.getAuthMethod() == AuthMethod.TST;
                    enableExpressLogin = !isTanAuthenticationUsed;
                } else {
                    enableExpressLogin = true;
                }
            }

            pref.setEnabled(enableExpressLogin);
        }

        // Returns null when the screen has no EXPRESS_LOGIN preference, so callers must check.
        return pref;
    }

    /** Dialog 129 (the reconnect security entry opens it): the authentication info dialog. */
    public Dialog createSocketLineHonorDialog(Activity activity) {
        return app.auth.token.AuthDialogController.createDialog(activity);
    }

    // LOCALIZATION SCREEN (LocalizationSettingFragment: prepare, then bind values, then start)

    /** The language list (shown only when language selection is enabled). */
    public void prepare() {
        initLocalizationPreferences();
    }

    /** The base-currency position value switch: its summary and change listener. */
    public void bindValues() {
        setupBaseCurrencyPosition();
    }

    /** The news language entry opens its settings screen. */
    public void start() {
        setupNewsLanguage();
    }

    // TRADING SCREEN (TradingSettingFragment)

    /** The FX precision switch: its stored value and change listener. */
    public void prepareTradingSettings() {
        setupFxPrecision();
    }

    /** The FX precise orders switch, locked while FX precision is off. */
    public void refreshTradingSettings() {
        setupFxPreciseOrders();
    }

    // NOTIFICATION SCREEN (NotificationSettingFragment; alerts/MTA/devices rows are the fragment's own)

    /** The e-mail row of the notification screen's general list. */
    public void setupNotificationPreferences() {
        setupEmailPreference();
    }

    // SECURITY SCREEN (SecuritySettingFragment; its rows: SettingsBuilder's security list)

    /** The security screen's settings that load a stored state: screenshots and the SSL switch. */
    public void initSecurityPreferences() {
        setupScreenshotPreference();
        setupSslPreference();
    }

    /** The reconnect security entry: kept only when available, its summary following the authentication available now (re-run on resume). */
    public void syncAutoReconnectPreference(PreferenceFragmentHost fragment) {
        setupReconnectSecurityPreference(fragment);
    }

    /** The security screen's settings that act on a change: express login (its dialogs and toggle) and privacy mode. */
    public void initSecurityPreferenceListeners() {
        setupExpressLogin();
        setupPrivacyModePreference();
    }

    /** The express login switch shows the current session state (checked, and enabled unless a demo or TST session). */
    public void updateSecurityPreferenceSummaries() {
        refreshExpressLoginState();
    }

    /** Save-username is shown only outside Impact settings and with a logged-in (or secondary live) client, as on the Impact screen. */
    public void updateSecurityPreferenceVisibility() {
        BaseClient client = BaseClient.getInstance();
        // Example: a logged-in client outside Impact settings keeps the row. A null client, or one
        // that is neither logged in nor secondary live, loses it.
        if (AllowedFeatures.isImpactSettings() || client == null || (!client.isLoggedIn() && !client.isSecondaryLive())) {
            host.removePreference("SAVE_USERNAME");
        }
    }

    public void setupNavBarPreference() {
        Preference enabled = host.findPreference("CUSTOMIZE_NAVIGATION_BAR");

        if(enabled != null) {
            enabled.setOnPreferenceClickListener(this::onCustomizeNavBarClicked);
        }
    }

    public void setupEmailPreference() {
        Preference backEndEmail = host.findPreference("EMAIL");

        if(backEndEmail != null) {
            String email = AppConfig.instance.getEmail();

            // This is the same placeholder updateEmailSummary shows for a blank value, so both
            // paths display the same text.
            if (CoreUtils.isNotBlank(email)) {
                backEndEmail.setSummary(email);
            } else {
                backEndEmail.setSummary("example@email.com");
            }

            // The listener updates the summary from each new value before the value is stored.
            backEndEmail.setOnPreferenceChangeListener((pref, val) -> updateEmailSummary(backEndEmail, pref, val));
        }
    }

    public void setupExpressLogin() {
        // create and keep dialogs
        expressLoginDialog = LoginDialogs.createConfirmDialog(host.getActivity(), keyArrivalRunnable);
        expressLoginAltDialog = LoginDialogs.createWarningDialog(host.getActivity());
        expressLoginDisableDialog = createExpressLoginDisableDialog();

        // The dialogs are created before the listener is attached because onExpressLoginToggled
        // shows them without null checks. The refresh also returns the preference that the
        // listener is attached to.
        Preference pref = refreshExpressLoginState();

        if (pref != null) {
            pref.setOnPreferenceChangeListener((s, v) -> onExpressLoginToggled(s, v));
        }
    }

    public void setupFxPreciseOrders() {
        TwoStatePreference allowFxPreciseOrdersPref = (TwoStatePreference) host.findPreference("ALLOW_FX_PRECISE_ORDERS");
        // Screens without this switch skip the setup.
        if(null == allowFxPreciseOrdersPref) {
            return;
        }

        allowFxPreciseOrdersPref.setChecked(AppConfig.instance.shouldAllowFxPreciseOrders());
        // When precision is off the switch is locked. Nothing here unlocks it; that is left to
        // FxPrecisionListener and FxPrecisionSyncTask.
        if(!AppConfig.instance.shouldShowFxPrecision()) {
            allowFxPreciseOrdersPref.setEnabled(false);
            allowFxPreciseOrdersPref.setSelectable(false);
        }
        // The listener is attached even while the switch is locked, so it is ready once precision
        // is turned on.
        allowFxPreciseOrdersPref.setOnPreferenceChangeListener(new FxPreciseOrdersListener(this,
                                                                                           allowFxPreciseOrdersPref));
    }

    public void setupFxPrecision() {
        TwoStatePreference showFxPrecisionPref = (TwoStatePreference) host.findPreference("SHOW_FX_PRECISION");
        if(null == showFxPrecisionPref) {
            return;
        }

        // FxPrecisionListener looks up ALLOW_FX_PRECISE_ORDERS in its constructor, so that
        // preference must already be on the host when this runs. If it isn't, every precision
        // change is refused.
        showFxPrecisionPref.setOnPreferenceChangeListener(new FxPrecisionListener(this,
                                                                                  showFxPrecisionPref));
        showFxPrecisionPref.setChecked(AppConfig.instance.shouldShowFxPrecision());
    }

    public void setupNewsLanguage() {
        Preference langPreference = host.findPreference("NEWS_LANGUAGE_SETTINGS");

        if(langPreference != null) {
            langPreference.setOnPreferenceClickListener(this::onNewsLanguageClicked);
        }
    }

    public void setupComboPositions() {
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("COMBO_POSITIONS_ENABLED");
        if(null == pref) {
            return;
        }

        // The initial state comes from AppConfig. After that, the switch follows its listener
        // returning true.
        pref.setChecked(AppConfig.instance.getComboPositionsEnabled());
        pref.setOnPreferenceChangeListener((s, v) -> onComboPositionsChanged(s, v));
    }

    public void setupLegacyMenu(FragmentActivity activity) {
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("SHOW_LEGACY_MENU");
        if(null == pref) {
            return;
        }

        pref.setChecked(AppConfig.instance.shouldShowLegacyMenu());
        // The activity is captured so the feedback request can reach a BaseActivity host.
        pref.setOnPreferenceChangeListener((p, v) -> onLegacyMenuChanged(activity, p, v));
    }

    public void setupBaseCurrencyPosition() {
        TwoStatePreference showPositionValuePref = (TwoStatePreference) host.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if(null == showPositionValuePref) {
            return;
        }

        // The summary string is parsed as HTML. The checked state is not set here.
        showPositionValuePref.setSummary(Html.fromHtml(AndroidResources.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY)));
        showPositionValuePref.setOnPreferenceChangeListener((s, v) -> onBaseCurrencyToggled(showPositionValuePref, s, v));
    }

    public void setupSslPreference() {
        // The stored SSL setting is read for the host and port of the PROD connection parameters.
        ConnectionParams li = AppServices.getInstance().getConnectionParams(Environment2.PROD);
        boolean useSsl = AppConfig.instance.shouldUseSsl(li.getHostPort());

        final SwitchPreferenceCompat sslPref = (SwitchPreferenceCompat) host.findPreference("USE_SSL_STR");

        if (sslPref != null) {
            // The transport is cast to ConnectionWrapper. With no transport the certificate is
            // null, and the switch stays disabled.
            ConnectionWrapper connection = (ConnectionWrapper) Control.getInstance().getConnection().getTransport();
            X509Certificate cert = connection == null ? null : connection.getPeerCertificate();
            // Example: SSL on but no peer certificate gives false, so the switch shows as checked
            // but can't be clicked.
            final boolean enabled = useSsl && cert != null;

            sslPref.setChecked(useSsl);
            // The click listener is attached only when a certificate was found at setup.
            if (enabled) sslPref.setOnPreferenceClickListener(v -> onSslCertClicked(sslPref, useSsl, v));
            sslPref.setEnabled(enabled);
            sslPref.setSelectable(enabled);
        }
    }

}
