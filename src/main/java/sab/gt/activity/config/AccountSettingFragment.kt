/*
 * Account settings screen that wires preference clicks to external pages. Profile, Password and
 * MarketData each open an SSO browser action named AccountSettings, passing the item key as the
 * config URL parameter along with the item's header text. ALL_ACCOUNT_SETTINGS uses a predefined
 * SSO action, and CLOSE_ACCOUNT opens a FAQ page.
 */
package sab.gt.activity.config

import android.os.Bundle
import androidx.preference.Preference
import app.compat.AndroidResources
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import app.shared.util.LinksUtils
import sso.AssoAuthenticator
import ssoserver.SsoAction

class AccountSettingFragment : BaseSettingFragment() {

  override fun layoutResId(): Int = R.layout.simple_setting_fragment

  override fun screenType(): SettingScreen {
    return SettingScreen.ACCOUNT
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    super.onCreatePreferences(savedInstanceState, rootKey)

    setupItem("Profile", AndroidResources.getString(R.string.PROFILE))
    setupItem("Password", AndroidResources.getString(R.string.PASSWORD))
    setupItem("MarketData", AndroidResources.getString(R.string.MKT_DATA_SUBSCRIPTION))

    setupAllAccountSettings()
    setupCloseAccount()
  }

  private fun setupItem(itemConfigId: String, header: String) {
    // If the preference is missing from the screen, the safe call skips it and no listener is set.
    val preference = findPreference<Preference>(itemConfigId)

    preference?.setOnPreferenceClickListener {
      // Example: clicking MarketData sends config=MarketData.
      val urlParams = hashMapOf("config" to itemConfigId)

      val ssoAction = SsoAction("AccountSettings", "AM.LOGIN", true, urlParams, header)
      AssoAuthenticator.openSsoBrowser(it.context, ssoAction)

      // Returning false reports the click as not handled, so the preference's default click
      // handling still runs.
      false
    }
  }

  private fun setupAllAccountSettings() {
    findPreference<Preference>("ALL_ACCOUNT_SETTINGS")?.setOnPreferenceClickListener {
      AssoAuthenticator.openSsoBrowser(it.context, SsoAction.ACCOUNT_SETTINGS)
      false
    }
  }

  private fun setupCloseAccount() {
    val preference = findPreference<Preference>("CLOSE_ACCOUNT")
    preference?.setOnPreferenceClickListener {
      // The FAQ page opens only while the fragment is attached to an activity; the activity itself
      // is not passed on.
      activity?.let {
        LinksUtils.openFaqPage("mobile_close_account", AndroidResources.getString(R.string.CLOSE_ACCOUNT), false)
      }
      false
    }
  }
}
