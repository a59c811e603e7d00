/*
 * Hosts the settings navigation fragment and gives the static entry points that open a given
 * settings sub-screen. Every launch path ends in launchSettingsIntent. startSubScreenChecked first
 * checks whether the client is read-only and the target screen needs authentication. If both hold,
 * it defers the launch to an RoRwSwitchLogic callback; otherwise it launches at once.
 */
package sab.gt.activity.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import sab.gt.app.R
import app.shared.activity.base.RoRwSwitchLogic
import sab.gt.shared.activity.config.SettingScreen
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import shared.app.BaseClient

/**
 * Handles the prepping and creating of the settings screen. In addition, this will handle any
 * routing for sub screens.
 */
class SettingsActivity : BaseSettingsActivity(), ConfigMenuProvider {
	
	/**
	 * The holder and app bar fields are assigned before the base onCreateGuarded runs.
	 */
	override fun onCreateGuarded(savedInstanceState: Bundle?) {
		setContentView(R.layout.settings)
		// Find the views we need
		m_fragmentHolder = findViewById(R.id.nav_host_fragment)
		m_appbar = findViewById(R.id.appBarLayout)
		
		// Perform base activity stuff as well.
		super.onCreateGuarded(savedInstanceState)
		
		// Ensure that we can handle title and window changes correctly.
		setupTitleHandling()
	}
	
	override fun customTitleLayoutId(): Int = R.layout.window_title_tws_settings
	
	override fun dismissPageConfigurationDialog() {
		super<BaseSettingsActivity>.dismissPageConfigurationDialog()
	}
	
	override fun syncAutoReconnectPreference() {
		// The nav host's child fragment manager reports the visible screen as its primary
		// navigation fragment. Only the security screen is synced; any other screen, or a missing
		// host, does nothing.
		val currentFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
		if(currentFragment != null) {
			val fragment = currentFragment.childFragmentManager.primaryNavigationFragment
			if(fragment is SecuritySettingFragment) {
				fragment.syncRequiredPreference()
			}
		}
	}
	
	/**
	 * Config menu items are reported only when feedback is allowed.
	 */
	override fun configItemsPresent(): Boolean {
		return allowFeedback()
	}
	
	companion object {
		@JvmStatic
		fun startConfigurationActivityWithSubScreen(
			activity: Activity,
			screen: SettingScreen
		) = startSubScreen(activity, screen)
		
		@JvmStatic
		fun startConfigurationActivityWithSubScreen(
			activity: Activity,
			screen: SettingScreen,
			optionalBundle: Bundle?
		) = startSubScreenChecked(activity, screen, optionalBundle)
		
		fun launchSettingsIntent(
			activity: Activity,
			targetPreferenceScreen: SettingScreen,
			optionalBundle: Bundle? = null
		) {
			// The screen id travels as an extra, and putExtras then merges in the optional bundle.
			// A bundle key equal to the sub-screen key would overwrite the id.
			val toSettings = Intent(activity, SettingsActivity::class.java)
				.putExtra("sab.gt.configuration.settings_sub_screen", targetPreferenceScreen.id)
			// Optional Bundle will pass any extra arguments to the next settings fragment screen.
			optionalBundle?.let {
				toSettings.putExtras(it)
			}
			activity.startActivity(toSettings)
		}
		
		fun startSubScreen(
			activity: Activity,
			targetPreferenceScreen: SettingScreen
		) = startSubScreenChecked(activity, targetPreferenceScreen)
		
		fun startSubScreenChecked(
			activity: Activity,
			targetPreferenceScreen: SettingScreen,
			optionalBundle: Bundle? = null
		) {
			// Check authentication if necessary before launching the intent.
			if(BaseClient.getInstance().isReadOnly && targetPreferenceScreen.needAuthentication()) {
				RoRwSwitchLogic.startIfReady(
					activity,
					null,
					{
						// The launch runs only if the switch logic calls back. The context it
						// passes is forwarded but unused, and the original activity starts the
						// intent.
						launchAfterAuthentication(activity, targetPreferenceScreen, optionalBundle, it as? Context)
					},
					null, null)
			} else {
				launchSettingsIntent(activity, targetPreferenceScreen, optionalBundle)
			}
		}
		
		private fun launchAfterAuthentication(
			activity: Activity,
			targetPreferenceScreen: SettingScreen,
			optionalBundle: Bundle?,
			authContext: Context?
		) = launchSettingsIntent(activity, targetPreferenceScreen, optionalBundle)
	}
}
