/*
 * Advanced settings screen that combines preferences with plain views. Toggling extended logging
 * closes all async loggers. The view shows the server, farm and app version strings and offers
 * buttons to upload diagnostics and to clear web cookies. Two radio buttons, driven by clicks on
 * their containers, set AppConfig.showMenuBack as the hardware back behavior.
 */
package sab.gt.activity.config

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.SwitchPreferenceCompat
import app.compat.AndroidResources
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import app.shared.log.Uploader
import app.shared.persistent.AppConfig
import app.shared.ui.component.GuardedWebView
import app.shared.util.BaseUIUtil
import utils.AsyncLogger
import utils.MessageUtils

class AdvancedSettingFragment : BaseSettingFragment() {
  override fun layoutResId(): Int {
    return R.layout.advanced_setting_fragment
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    super.onCreatePreferences(savedInstanceState, rootKey)

    // The new value is ignored, so loggers are closed whether the switch turns on or off.
    // Returning true lets the change be saved.
    findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")?.setOnPreferenceChangeListener { _, _ ->
      AsyncLogger.getInstance().closeAll()
      true
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    
    view.findViewById<TextView>(R.id.server_version).text = AndroidResources.getFormattedString(R.string.USING_SERVER, AppConfig.instance.serverBuildAndRev)
    view.findViewById<TextView>(R.id.last_farm).text = AndroidResources.getFormattedString(R.string.USING_FARM, AppConfig.instance.lastFarm)
    // The version text is the app version with the build suffix appended.
    view.findViewById<TextView>(R.id.app_version).text = AndroidResources.getFormattedString(R.string.YOU_ARE_USING_VERSION_, AppConfig.instance.version + BaseUIUtil.versionSuffix())

    Uploader.setReportClickListener(view.findViewById<View>(R.id.upload_diagnostics), requireActivity(), false)

    view.findViewById<View>(R.id.clear_web_cache).setOnClickListener {
      // Cookies are removed only when WebView is usable; otherwise an error is logged and no toast
      // is shown.
      if (GuardedWebView.isAvailableOrOld()) {
        // With a null callback the removal result is not observed, so the toast appears without
        // waiting for the removal to finish.
        CookieManager.getInstance().removeAllCookies(null)

        Toast.makeText(requireActivity(), R.string.CLEAR_WEB_CACHE_CONFIRMATION, Toast.LENGTH_LONG).show()
      } else {
        MessageUtils.logError("Cookies are not cleared due WebView is not initialized")
      }
    }

    setupHardwareBackBehavior(view)
  }

  override fun screenType(): SettingScreen {
    return SettingScreen.ADVANCED
  }

  private fun setupHardwareBackBehavior(view:View) {

    val exitAppButton = view.findViewById<RadioButton>(R.id.exit_app_button)
    val showMenuButton = view.findViewById<RadioButton>(R.id.show_menu_button)
    val exitAppContainer = view.findViewById<View>(R.id.exit_app_container)
    val showMenuContainer = view.findViewById<View>(R.id.show_menu_container)

    // The initial radio state mirrors the stored setting.
    if (AppConfig.instance.showMenuBack) {
      setupBehaviorSwitch(showMenuButton, exitAppButton)
    } else {
      setupBehaviorSwitch(exitAppButton, showMenuButton)
    }

    // Clicks go to the containers, not the buttons. The guard skips the write and the redraw when
    // the option is already selected.
    exitAppContainer.setOnClickListener {
      if (AppConfig.instance.showMenuBack) {
        AppConfig.instance.showMenuBack = false
        setupBehaviorSwitch(exitAppButton, showMenuButton)
      }
    }

    showMenuContainer.setOnClickListener {
      if (!AppConfig.instance.showMenuBack) {
        AppConfig.instance.showMenuBack = true
        setupBehaviorSwitch(showMenuButton, exitAppButton)
      }
    }
  }

  /**
   * Checks checkedButton and unchecks uncheckedButton; the buttons are handled by hand rather than by a RadioGroup.
   */
  private fun setupBehaviorSwitch(checkedButton: RadioButton, uncheckedButton: RadioButton) {
    checkedButton.isChecked = true
    uncheckedButton.isChecked = false
  }
}
