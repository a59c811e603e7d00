/*
 * Debug and QA login options layered on the production screen: the parent adds its preferences
 * first, then login_options is added and adjusted. Visibility follows runtime flags: the push
 * items depend on whether push is allowed, the key-app items exist only with country override
 * enabled, and two server items follow demo state. The telemetry checkbox mirrors state held in
 * the session stats rather than the preference store, and edits are written back there through a
 * change listener. When the screen stops, platform settings are applied and WebView debugging is
 * refreshed.
 */
package sab.gt.activity.config;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import control.Control;
import app.push.PushRegistrationManager;
import app.activity.base.DebugMenu;
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity;
import sab.gt.app.R;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.DeviceInfo;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;
import utils.SettingNames;

/**
 * Fragment containing the extended login options on top of the production ones.
 */
public class LoginOptionsFragment extends ProdLoginOptionsFragment {

  @SuppressWarnings("ConstantConditions")
  @Override public void onCreatePreferences(Bundle bundle, final String rootKey) {
    // Must run first, because the parent adds the production preferences that this screen extends.
    super.onCreatePreferences(bundle, rootKey);

    // Writes each current AppConfig value back through its own setter before the preference XML is
    // added below.
    AppConfig.instance.setUseSsl(AppConfig.instance.getUseSsl());
    AppConfig.instance.setResetQuotes(AppConfig.instance.getResetQuotes());
    AppConfig.instance.setPublicNetwork(AppConfig.instance.isPublicNetwork());
    AppConfig.instance.setAqaMode(AppConfig.instance.getAqaMode());
    AppConfig.instance.setAuthKeyQaMode(AppConfig.instance.isAuthKeyQaMode());
    AppConfig.instance.setUseNsSecureConnect(AppConfig.instance.getUseNsSecureConnect());
    AppConfig.instance.setPushDebugInNotificationBar(AppConfig.instance.getPushDebugInNotificationBar());
    AppConfig.instance.setPushExtendedLog(AppConfig.instance.getPushExtendedLog());

    String opVer = AppConfig.instance.getOsApiVersion();
    boolean hasValue = CoreUtils.isNotEmpty(opVer);
    // An empty stored OS API version is replaced with the DebugSettings default; a non-empty one
    // is kept.
    AppConfig.instance.setOsApiVersion(hasValue ? opVer : (DebugSettings.getInstance().defaultOsApiVersion()));

    addPreferencesFromResource(R.xml.login_options);
    // The static flag is set after the first failure, so later screens skip attaching the debug
    // key for the rest of the process.
    if (!BaseUIUtil.debugKeyDisabled) {
      try {
        DebugMenu.attachDebugKeyListener(findPreference("INVOKE_DEBUG_KEY"), getActivity());
      } catch (Exception e) {
        BaseUIUtil.debugKeyDisabled = true;
        MessageUtils.logError("PrivateHotKeyManager access error: " + e, e);
      }
    }

    final boolean raltaRaAllowed = PushRegistrationManager.isRaltaRaAllowed();
    // One flag drives the push section and each push item below, so they appear or disappear
    // together.
    setPreferenceVisible("IB_PUSH_SECTION", raltaRaAllowed);

    {
      final EditTextPreference farmPref = (EditTextPreference) findPreference("IB_PUSH_SERVICE_FARM");
      farmPref.setVisible(raltaRaAllowed);
      farmPref.setSummary(AppConfig.instance.getPushServiceFarm());
      // Keeps the summary in step with the entered farm; returning true lets the new value be
      // stored.
      farmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(final Preference preference, final Object newValue) {
          if (newValue != null)
            farmPref.setSummary(newValue.toString());
          return true;
        }
      });
    }

    setPreferenceVisible("IB_PUSH_TEST_CIPHER", raltaRaAllowed);
    setPreferenceVisible("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", raltaRaAllowed);
    setPreferenceVisible("IB_PUSH_EXTENDED_LOG", raltaRaAllowed);

    setPreferenceVisible("USE_NEAREST_SERVER", BaseClient.isDemoAllowed());

    setPreferenceVisible("USE_NS_SECURE_CONNECT", BaseClient.isDemoMode());
    final Preference telemetryPref = findPreference("ENABLE_TELEMETRY");
    // The checked state is read from the session stats, not from stored preferences, and each
    // toggle is written back there.
    if (telemetryPref instanceof CheckBoxPreference) {
      CheckBoxPreference telemetryCheckboxPref = (CheckBoxPreference) telemetryPref;
      telemetryCheckboxPref.setChecked(
          Control.getInstance().ensureSessionStats().isTelemetryEnabled());
      telemetryCheckboxPref.setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(final Preference p, final Object newValue) {
              if (newValue instanceof Boolean) {
                Control.getInstance().ensureSessionStats().setTelemetryEnabled((Boolean) newValue);
              }
              return true;
            }
          });
    }

    // Without country override, the key section and both of its items are removed rather than
    // hidden.
    if (DeviceInfo.isCountryOverrideEnabled()) {
      applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");
      final Preference ixneDexPref = findPreference("IB_KEY_RECOVERY");
      applyWhiteLabeledPreference(ixneDexPref, "${keyApp}");
      ixneDexPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(@NonNull final Preference preference) {
          Activity parent = getActivity();
          // Finishes the options activity before launching the recovery activity from the
          // preference's context.
          parent.finish();
          IxneDexActivity.startIxneDexActivity(preference.getContext(), false);
          return true;
        }
      });
    }
    else {
      removePreference("IB_KEY_SECTION");
      removePreference("IB_KEY_QA_MODE");
      removePreference("IB_KEY_RECOVERY");
    }

    final Preference pref = findPreference("DEV_BUILD");
    if (pref != null) {
      // Returning false rejects every edit, so the stored value stays as it was; the toast tells
      // the user why the change had no effect.
      pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference p, Object newValue) {
          Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
          return false;
        }
      });
    }
  }

  @Override public void onStop() {
    super.onStop();
    // Applies the edited settings once the screen is no longer visible.
    BaseTwsPlatform.applySettings();
    SettingNames.enableWebViewDebugging();
  }

}
