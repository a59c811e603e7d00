package sab.gt.activity.config

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.preference.Preference
import app.compat.AndroidResources
import control.Control
import sab.gt.activity.alerts.AlertsListActivity
import sab.gt.activity.fyi.BaseFyiSettingsFragment
import sab.gt.activity.fyi.FyiSettingsFragment
import sab.gt.activity.mta.MtaActivity
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import app.shared.persistent.CloseAllPositionsStore
import app.config.AppServices

/**
 * Hosts notification preferences and scrolls to the FYI section either on a deep link or when the
 * FYI child asks for it.
 */
class NotificationSettingFragment : BaseSettingFragment(), BaseFyiSettingsFragment.FyiSettingScroller {
	
	// UI elements
	lateinit var m_scroll: NestedScrollView
	lateinit var m_tvFyiCategory: TextView
	
	// Runnables
	private val fyiDeepLinkRunnable = Runnable {
		// Scroll to the FYI section
		m_scroll.smoothScrollTo(0, m_tvFyiCategory.top)
		
		// Clear the deep link flag so the scroll is not repeated
		arguments?.remove(SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS)
	}
	
	// Overridden Functions
	
	override fun layoutResId(): Int = R.layout.notification_setting_fragment
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Add a fragment attach listener to allow us to pass in any important arguments to the fyi sub fragment
		childFragmentManager.addFragmentOnAttachListener { _, fragment ->
			// Nothing to pass on without arguments
			val args = arguments ?: return@addFragmentOnAttachListener
			// Initialize the arguments for FYI settings fragment.
			if(fragment is FyiSettingsFragment) {
				// When the child already has arguments, ours are merged in and overwrite any keys
				// both bundles share.
				if(fragment.arguments == null) {
					// Grab and pass any arguments that we have
					fragment.arguments = args
				} else {
					// Combine any of our existing arguments and existing args from child.
					fragment.arguments?.putAll(args)
				}
			}
		}
	}
	
	override fun onCreatePreferences(bundle: Bundle?, s: String?) {
		super.onCreatePreferences(bundle, s)
		m_logic.setupEmailPreference()
		setupAlerts()
		setupMta()
		setupManageDevices()
		setupResetSuppressedMessages()
	}
	
	override fun onStart() {
		super.onStart()
		// Check if we need to deep link to open to FYI notifications
		val args = arguments
		if(args != null) {
			if(args.getBoolean(SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS)) {
				// Deep link to FYI notifications
				m_scroll.postDelayed(fyiDeepLinkRunnable, 500)
			}
		}
	}
	
	override fun onStop() {
		super.onStop()
		// Manually remove pending callbacks when necessary
		m_scroll.removeCallbacks(fyiDeepLinkRunnable)
	}
	
	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		
		// We'll need a handle to the scroll view for deep linking
		m_scroll = view.requireViewById(R.id.scroll)
		m_tvFyiCategory = view.requireViewById(R.id.tvFyiCategory)
	}
	
	override fun screenType(): SettingScreen = SettingScreen.NOTIFICATION
	
	/**
	 * The offset is relative to the FYI category header, so nScrollToY = 120 with a header top of
	 * 800 scrolls to 820.
	 */
	override fun scrollToFyiSetting(nScrollToY: Int) {
		// Smooth scroll to the FYI setting for our given notification setting type
		m_scroll.smoothScrollTo(0, m_tvFyiCategory.top + nScrollToY)
		
		// Remove FYI_SETTING_CODE to prevent duplication of scrolling for fragment recreation.
		arguments?.remove("FYI_SETTING_CODE")
	}
	
	// Private / Convenience Functions
	
	/**
	 * Opens the alerts list when the alerts preference is clicked.
	 */
	private fun setupAlerts() {
		findPreference<Preference>("ALERTS")?.setOnPreferenceClickListener {
			startActivity(Intent(it.context, AlertsListActivity::class.java))
			// Returning false leaves the click unconsumed, so the preference's own click handling
			// still runs after the activity starts.
			false
		}
	}
	
	/**
	 * Starts the MtaActivity when the MTA preference is clicked.
	 */
	private fun setupMta() {
		findPreference<Preference>("MTA")?.setOnPreferenceClickListener {
			startActivity(Intent(it.context, MtaActivity::class.java))
			false
		}
	}
	
	/**
	 * Starts the manage devices activity when the preference is clicked.
	 */
	private fun setupManageDevices() {
		findPreference<Preference>("MANAGE_DEVICES")?.setOnPreferenceClickListener {
			startActivity(Intent(it.context, AppServices.activities().manageDevicesActivity()))
			false
		}
	}
	
	private fun setupResetSuppressedMessages() {
		findPreference<Preference>("RESET_SUPPRESSED_MESSAGES")?.setOnPreferenceClickListener {
			// Clears halted contracts and the close-all-positions store together, so both kinds of
			// suppressed message come back.
			Control.getInstance().clearHaltedContracts()
			CloseAllPositionsStore.closeAllPositions()
			
			Toast.makeText(activity, AndroidResources.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show()
			
			false
		}
	}
	
	companion object {
		const val SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS = "shouldDeepLinkToFyiNotifications"
	}
}
