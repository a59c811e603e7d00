/*
 * Production login options: adds the login_options_prod preferences, validates the farm connection
 * string and manages third-party login through a restart dialog. The FARM listener checks input
 * against farmPattern, completes short farm names with a fixed host and port, and schedules an SSL
 * probe whenever the farm changes. Clicking the third-party login option shows the restart dialog;
 * cancelling it or pressing the negative button flips the checkbox back, while the positive button
 * restarts the app. The dialog is created or recovered in onViewCreated and dropped in
 * onDestroyView, so the click listener can only show it while the view exists.
 */
package sab.gt.activity.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.util.regex.Pattern;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import sab.gt.app.R;
import shared.app.BaseTwsPlatform;
import shared.app.CrashReporter;
import shared.app.MiscUrlChecker;
import app.shared.persistent.AppConfig;
import app.shared.ui.AlertDialogFragment;
import text.CoreUtils;

/**
 * Fragment containing the production login options, such as the farm and third party login settings.
 */
public class ProdLoginOptionsFragment extends BasePreferenceFragment {
  private static final Pattern farmPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(:[0-9]{1,5})?)?$");

  private static final String RESTART_APP_FRAGMENT_TAG = "restartAppFragmentTag";
  private AlertDialogFragment m_hsbcLoginRestartDialogFragment;

  @SuppressWarnings("SimplifiableIfStatement")
  private boolean completeFarmName(String farm) {
    if (!farm.contains("-")) {
      return false;
    }

    return !farm.contains("@");
  }

  private void requestMiscUrlsIfNeeded(String prevFarm, String newFarm) {
    // An unchanged farm requests no probe; a changed one posts the SSL path probe to run after 300
    // ms.
    if (!CoreUtils.equalTo(prevFarm, newFarm)) {
      BaseTwsPlatform.postDelayed(() -> {
        MiscUrlChecker.checkSslWithPathProbe(null, true, null);
      }, 300L);
    }
  }

  @Override public String loggerName() {
    return "ProdLoginOptionsFragment";
  }

  @Override public void onCreatePreferences(Bundle bundle, final String rootKey) {
    // Writes the current partner and third-party values back through their setters before the XML
    // below is added.
    AppConfig.instance.setThirdPartyLogin(AppConfig.instance.getThirdPartyLogin());
    AppConfig.instance.setPartnerEnvironment(AppConfig.instance.getPartnerEnvironment());
    AppConfig.instance.setPartnerShowRegionSelector(AppConfig.instance.getPartnerShowRegionSelector());

    addPreferencesFromResource(R.xml.login_options_prod);

    // The version title gets the company name placeholder substituted.
    preferenceTitle("BUILD_ID", AndroidResources.getStringWithArgs(R.string.IB_VERSION, "${companyName}"));

    final Preference pref = findPreference("FARM");
    if (pref != null) {
      pref.setOnPreferenceChangeListener(
          (preference, newValue) -> {
            String prevFarm = AppConfig.instance.getFarm();
            String newFarm = ((String) newValue);
            // An empty value is accepted as is, and no probe is requested.
            if (!CoreUtils.isNotEmpty(newFarm)) {
              // We allow to clear the farm setting.
              return true;
            }

            if (!farmPattern.matcher(newFarm).matches()) {
              Toast.makeText(getContext(),"Wrong connection string", Toast.LENGTH_LONG).show();
              return  false;
            }

            if (completeFarmName(newFarm)) {
              final  String wlLabel = "qa1";
              newFarm += "@" + wlLabel + ".farm.example" +
                  ":4000";
              ((EditTextPreference) preference).setText(newFarm);
            } else {
              // Names that contain an @ or lack a hyphen are stored unchanged by returning true.
              requestMiscUrlsIfNeeded(prevFarm, newFarm);
              return true;
            }

            // prevFarm is compared with the expanded name, so completing to the farm already set
            // requests no probe.
            requestMiscUrlsIfNeeded(prevFarm, newFarm);
            return false;
          });
    }

    final boolean isImpactAllowed = AllowedFeatures.isImpactOnly();

    final Preference thirdPartyLoginPreference = findPreference("3RD_PARTY_LOGIN");
    if (thirdPartyLoginPreference != null) {
      // Hidden unless impact-only mode is on, and the click listener is attached only in that
      // case.
      thirdPartyLoginPreference.setVisible(isImpactAllowed);
      if (isImpactAllowed) {
        thirdPartyLoginPreference.setOnPreferenceClickListener(preference -> {
          // The dialog is null once the view has been destroyed; the click is still reported as
          // handled.
          if (m_hsbcLoginRestartDialogFragment != null) {
            m_hsbcLoginRestartDialogFragment.show(getParentFragmentManager(), RESTART_APP_FRAGMENT_TAG);
          }
          return true;
        });
      }
    }

    final Preference hsbcEnvPref = findPreference("HSBC_ENVIRONMENT");
    if (hsbcEnvPref != null) {
      hsbcEnvPref.setVisible(isImpactAllowed);
      // The summary shows the current partner environment from AppConfig rather than the
      // preference's own stored value.
      hsbcEnvPref.setSummaryProvider(preference -> {
        return AppConfig.instance.getPartnerEnvironment();
      });
    }

    boolean alsoShowHsbcRegionSelector = AllowedFeatures.isImpactMigrationEnabled();
    // Shown only when impact migration is enabled; its checked state is then loaded from
    // AppConfig.
    setPreferenceVisible("HSBC_SHOW_REGION_SELECTOR", alsoShowHsbcRegionSelector);
    if (alsoShowHsbcRegionSelector) {
      final CheckBoxPreference showHsbcRegionSelectorPreference = (CheckBoxPreference) findPreference("HSBC_SHOW_REGION_SELECTOR");
      if (showHsbcRegionSelectorPreference != null) {
        showHsbcRegionSelectorPreference.setChecked(AppConfig.instance.getPartnerShowRegionSelector());
      }
    }
  }

  @Override public void onDestroyView() {
    // Dropping the reference stops later clicks from showing a dialog tied to a destroyed view.
    m_hsbcLoginRestartDialogFragment = null;
    super.onDestroyView();
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // After recreation, the dialog may still be registered under the tag; reusing it avoids
    // showing a second copy.
    Fragment existingFragment = getParentFragmentManager().findFragmentByTag(RESTART_APP_FRAGMENT_TAG);
    if (existingFragment instanceof AlertDialogFragment) {
      m_hsbcLoginRestartDialogFragment = (AlertDialogFragment) existingFragment;
    } else {
      Bundle hsbcLoginDialogFragmentBundle = AlertDialogFragment.createFragmentBundle(
          0,
          AndroidResources.getStringWithArgs(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"),
          AndroidResources.getStringWithArgs(R.string.RESTART_APP_ALERT_MESSAGE, "${mobileTws}"),
          AndroidResources.getString(R.string.RESTART),
          AndroidResources.getString(R.string.CANCEL));

      AlertDialogFragment newFragment = new AlertDialogFragment();
      newFragment.setArguments(hsbcLoginDialogFragmentBundle);
      m_hsbcLoginRestartDialogFragment = newFragment;
    }

    // The listener is set in both branches, so a recovered dialog also reports to this fragment
    // instance.
    m_hsbcLoginRestartDialogFragment.setOnAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogListener() {
      @Override
      public void onDismissed(int id, DialogInterface dialog) {
      }

      private void toggleThirdPartyLogin() {
        Preference thirdPartyLoginPreference = findPreference("3RD_PARTY_LOGIN");
        if (thirdPartyLoginPreference instanceof TwoStatePreference) {
          TwoStatePreference pref = (TwoStatePreference) thirdPartyLoginPreference;
          // Flips the checkbox back, undoing the toggle that opened the dialog.
          pref.setChecked(!pref.isChecked());
        }
      }

      @Override
      public void onCancelled(int id, DialogInterface dialog) {
        toggleThirdPartyLogin();
      }

      @Override
      public void onButtonClicked(int id, DialogInterface dialog, int which) {
        // Positive restarts the app, negative reverts the toggle as cancel does, and any other
        // button is only logged.
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            CrashReporter.restartAppIfCrashed(true);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            toggleThirdPartyLogin();
            break;
          default:
              logger().err("non supported: " + which);
        }
      }
    });
  }
}
