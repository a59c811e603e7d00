/*
 * Wires the settings screens' preferences through a PreferenceFragmentHost. Most setup methods
 * look a preference up by key, return if it is absent, remove it when its feature or backing data
 * is unavailable, and otherwise load its value and attach a change or click listener. The
 * listeners write the new state into AppConfig or UserPersistentStorage and return true so the
 * widget keeps its new value, except the language listener, which returns false and hands the
 * value to LanguageManager. The init groups must run after the host has created its preferences,
 * since lookups go through findPreference.
 */
package sab.gt.shared.activity.config;

import android.app.Activity;
import android.app.Dialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import control.AllowedFeatures;
import control.Control;

import dialog.DialogHelper;

import res.StringIds2;

import app.shared.activity.login.LanguageManager;
import shared.app.BaseClient;
import sab.gt.shared.auth.biometric.IbBiometricManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.PrivacyAware;
import app.shared.ui.component.PrivacyModeTextView;

public abstract class ConfigPreferenceHandler {

    /**
     * Source of preferences and the activity for every setup and listener;
     * setupReconnectSecurityPreference does its lookup and removal on its own host argument but
     * still uses this one when clicked.
     */
    public final PreferenceFragmentHost host;

    public Dialog createDialog(final Activity activity) {
        return DialogHelper.create(activity);
    }

    /**
     * True only for a read-only account that is not inactive and when isImpactSettings is false;
     * it gates the reconnect security preference.
     */
    public static boolean isFeatureAvailable() {
        return BaseClient.isReadOnlyAccount() && !getControl().getCacheManager().isAccountInactive() && !AllowedFeatures.isImpactSettings();
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public ConfigPreferenceHandler(final PreferenceFragmentHost host) {
        this.host = host;
    }

    /**
     * Ignores newValue and flips the stored flag, so stored false becomes true; it writes both
     * storage and AppConfig, then recreates the host activity, and returns true so the switch
     * keeps its new state.
     */
    public final boolean onScreenshotToggled(final UserPersistentStorage storage, final Preference preference, final Object newValue) {
        final boolean allow = !storage.isAllowScreenshots();
        storage.setAllowScreenshots(allow);
        AppConfig.instance.setAllowScreenshots(allow);
        host.getActivity().recreate();
        return true;
    }

    /**
     * Returns false so the list preference does not store the value itself; LanguageManager gets
     * the new value, the activity and the list preference.
     */
    public final boolean onLanguageChanged(final ListPreference listPreference, Preference preference, Object newValue) {
        LanguageManager.onLanguageSelected((String) newValue, host.getActivity(), listPreference);
        return false;
    }

    /** The display screen's settings that only show or hide (contrast) or load a stored value (screenshots). */
    public void initDisplayPreferences() {
        setupContrastPreference();
        setupScreenshotPreference();
    }

    /** The display screen's settings that act on a change (post-order status screen, privacy mode). */
    public void initDisplayListeners() {
        setupPostOrderStatusPreference();
        setupPrivacyModePreference();
    }

    /** The localization screen's language list. */
    public void initLocalizationPreferences() {
        setupLanguagePreference();
    }

    public void setupScreenshotPreference() {

        final TwoStatePreference screenshotPreference = (TwoStatePreference) host.findPreference("ALLOW_SCREENSHOTS");

        if (screenshotPreference == null) {
            return;
        }

        final UserPersistentStorage storage = UserPersistentStorage.peekInstance();

        // Without a storage instance the switch has nothing to load from or write to, so it is
        // removed rather than shown unchecked.
        if (storage != null) {
            screenshotPreference.setChecked(storage.isAllowScreenshots());

            screenshotPreference.setOnPreferenceChangeListener((preference, newValue) -> ConfigPreferenceHandler.this.onScreenshotToggled(storage, preference, newValue));
        }
        else {
            host.removePreference("ALLOW_SCREENSHOTS");
        }
    }

    public void setupContrastPreference() {
        // The contrast preference is removed when isImpactOnly is true and left as declared
        // otherwise.
        if (AllowedFeatures.isImpactOnly()) {
            host.removePreference("INCREASED_CONTRAST");
        }
    }

    public void setupLanguagePreference() {
        final ListPreference listPreference = (ListPreference) host.findPreference("REQUESTED_LANGUAGE");

        if (listPreference == null) {
            return;
        }

        // When language selection is off in AppConfig the list is removed before LanguageManager
        // would fill it.
        if (!AppConfig.instance.getLanguageEnabled()) {
            host.removePreference("REQUESTED_LANGUAGE");
            return;
        }

        LanguageManager.initLanguagePreference(listPreference);

        listPreference.setOnPreferenceChangeListener((preference, newValue) -> ConfigPreferenceHandler.this.onLanguageChanged(listPreference, preference, newValue));
    }

    public void setupPostOrderStatusPreference() {
        final TwoStatePreference postOrderStatusPreference = (TwoStatePreference) host.findPreference("POST_ORDER_STATUS_SCREEN");

        if (postOrderStatusPreference == null) {
            return;
        }

        // The listener is attached only when the cache manager enables post-order status;
        // otherwise the preference is removed.
        if (getControl().getCacheManager().isPostOrderStatusEnabled()) {
            postOrderStatusPreference.setOnPreferenceChangeListener((preference, newValue) -> ConfigPreferenceHandler.this.onPostOrderStatusChanged(preference, newValue));
        }
        else {
            host.removePreference("POST_ORDER_STATUS_SCREEN");
        }
    }

    public final boolean onPostOrderStatusChanged(final Preference preference, final Object newValue) {
        // The cast assumes a TwoStatePreference sends a Boolean; the value is stored as given,
        // unlike the screenshot and privacy toggles, which flip the stored value.
        final Boolean collapsed = (Boolean) newValue;
        // The setting the order screens read (AppConfig postOrderStatusScreen).
        AppConfig.instance.setPostOrderStatusScreen(collapsed);
        return true;
    }

    public void setupPrivacyModePreference() {
        final TwoStatePreference privacyMode = (TwoStatePreference) host.findPreference("PRIVACY_MODE");
        if (privacyMode == null) {
            return;
        }

        if (AllowedFeatures.privacyModeSetting.isEnabled(true)) {
            privacyMode.setChecked(AppConfig.instance.shouldEnforcePrivacyMode());
            privacyMode.setOnPreferenceChangeListener((preference, newValue) -> ConfigPreferenceHandler.this.onPrivacyModeChanged(preference, newValue));
        }
        else {
            host.removePreference("PRIVACY_MODE");
        }
    }

    /**
     * Also flips rather than reading newValue; it then tells a PrivacyAware host activity the new
     * state and sends the PrivacyModeTextView broadcast with the activity.
     */
    public final boolean onPrivacyModeChanged(final Preference preference, final Object newValue) {
        final AppConfig appConfig = AppConfig.instance;
        final boolean wasEnabled = appConfig.shouldEnforcePrivacyMode();
        appConfig.setPrivacyMode(!wasEnabled);
        final Activity activity = host.getActivity();
        if (activity instanceof PrivacyAware) {
            ((PrivacyAware) activity).privacyMode(AppConfig.instance.shouldEnforcePrivacyMode());
        }
        PrivacyModeTextView.sendBroadcast(host.getActivity());

        return true;
    }

    public void setupReconnectSecurityPreference(final PreferenceFragmentHost host) {
        final Preference pref = host.findPreference("RECONNECT_SECURITY");
        // An absent preference just returns; a present one is removed when isFeatureAvailable is
        // false.
        if (pref == null || !isFeatureAvailable()) {
            if (pref != null) {
                host.removePreference("RECONNECT_SECURITY");
            }
            return;
        }

        final int summary;
        // Biometry gives the biometric summary, other available auth gives the PIN summary, and no
        // auth gives the disabled summary.
        if (IbBiometricManager.isAnyAuthAvailable()) {
            summary = IbBiometricManager.isBiometryAvailable()
                    ? StringIds2.RECONNECT_BIOMETRIC_SUMMARY
                    : StringIds2.RECONNECT_PIN_SUMMARY;
        }
        else {
            summary = StringIds2.RECONNECT_DISABLED_SUMMARY;
        }
        pref.setSummary(summary);

        pref.setOnPreferenceClickListener(this::onReconnectSecurityClicked);
    }

    public final boolean onReconnectSecurityClicked(final Preference preference) {
        // Uses the Activity.showDialog mechanism, so the host activity must build dialog 129 in
        // onCreateDialog.
        host.getActivity().showDialog(129);
        return true;
    }
}
