/*
 * Builds the security settings screen: the preferences are set up through m_logic, and a
 * two-factor card sits above them. onViewCreated either hides the card, when
 * AllowedFeatures.isImpactSettings() is true, or binds its views and wires their clicks. Each
 * onResume builds a new BaseTableModelAdapter from the current activation state, fills the bound
 * views from it and keeps it in data. The click handlers read data to choose an action or URL, and
 * onDestroyView drops the view references so the next view creation binds them again.
 */
package sab.gt.activity.config

import AlvoVik.LorvaViaClient as ApiSession
import adapter.BaseTableModelAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.compat.AndroidResources
import control.AllowedFeatures
import lorvavia.LorvaViaFlowFactory
import lorvavia.LorvaViaPlatformAccessor
import app.lorvavia.LorvaViaModel
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import app.activity.navmenu.MenuItemTwoFactorHolder
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import app.shared.ui.component.LinkTextView
import app.shared.util.LinksUtils
import app.config.AppServices
import sso.AssoAuthenticator
import utils.MessageUtils

class SecuritySettingFragment : BaseSettingFragment() {
	/**
	 * The card views stay null until initTwoFactorView runs and are cleared in onDestroyView. When
	 * the card is hidden they are never set, so the ?.also blocks in updateTwoFactorView skip
	 * them.
	 */
	private var iconIV: ImageView? = null
	private var contentTV: LinkTextView? = null
	private var primaryBtn: TextView? = null
	private var secondaryBtn: TextView? = null
	
	/**
	 * Holds the adapter from the last updateTwoFactorView call. It is null before the first
	 * onResume, and a click in that window only logs an error.
	 */
	private var data: BaseTableModelAdapter? = null
	 
	override fun layoutResId(): Int = R.layout.security_setting_fragment
	
	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		super.onCreatePreferences(savedInstanceState, rootKey)
		m_logic.initSecurityPreferences()
		m_logic.syncAutoReconnectPreference(this)
		m_logic.initSecurityPreferenceListeners()
		m_logic.updateSecurityPreferenceSummaries()
		m_logic.updateSecurityPreferenceVisibility()
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Returning here leaves every card view field null, but onResume still builds and stores
		// data.
		if(AllowedFeatures.isImpactSettings()) {
			view.findViewById<View>(R.id.ib_key_two_factor_component).visibility = View.GONE
			return
		}
		initTwoFactorView(view)
	}
	
	override fun onResume() {
		super.onResume()
		// Refresh the two factor view each time the screen is shown.
		updateTwoFactorView(requireContext())
		syncRequiredPreference()
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		clearTwoFactorView()
	}
	
	private fun clearTwoFactorView() {
		iconIV = null
		contentTV = null
		primaryBtn = null
		secondaryBtn = null
	}
	
	private fun initTwoFactorView(root: View) {
		ConstraintSet().also {
			// Constraints are loaded from a separate layout and applied to the card's
			// ConstraintLayout, replacing its own layout rules.
			it.load(root.context, R.layout.nav_menu_item_twofactor_constraints)
			it.applyTo(root.findViewById<ConstraintLayout>(R.id.ib_key_two_factor))
		}
		iconIV = root.findViewById(R.id.iconImageView)
		// The !! throws if the layout has no such view, so all three card views must exist
		// whenever the card is shown.
		contentTV = root.findViewById<LinkTextView?>(R.id.contentTextView).apply {
			this!!.linkClickCallback({ onTwoFactorUrlClick() }, true)
		}
		primaryBtn = root.findViewById<TextView?>(R.id.primaryActionButton).apply {
			this!!.setOnClickListener { onTwoFactorActionClick(true) }
		}
		secondaryBtn = root.findViewById<TextView?>(R.id.secondaryActionButton).apply {
			this!!.setOnClickListener { onTwoFactorActionClick(false) }
		}
	}
	
	private fun onTwoFactorActionClick(isPrimary: Boolean) {
		// The action comes from the holder inside the latest adapter, so it matches what the
		// buttons showed after the last onResume.
		val actionId = if(isPrimary)
			data?.holder?.primaryAction
		else
			data?.holder?.secondaryAction
		if(actionId != null)
			onTwoFactorClick(actionId)
		else
			MessageUtils.logError(
				(if(isPrimary) "PrimaryAction" else "SecondaryAction") +
					" in TwoFactor item has been clicked in SecuritySetting screen, but related " +
					"Action is null"
			)
	}
	
	private fun onTwoFactorClick(action: MenuItemTwoFactorHolder.Action) {
		val context = activity ?: return
		// Each supported action yields an Intent that gets the "no_collapse" extra before it
		// starts. ACTIVATE_VIA_SID opens the SSO socket and unsupported actions log an error; both
		// return without starting an activity. The !! on GENERATE_CODE throws if the factory
		// returns null.
		val intent = when(action) {
			MenuItemTwoFactorHolder.Action.RECOVER_UUID ->
				LorvaViaUuidRecoveryActivity.createStartIntent(context, true)
			MenuItemTwoFactorHolder.Action.RECOVER_COMMON ->
				IxneDexActivity.createStartIntent(context, true)
			
			MenuItemTwoFactorHolder.Action.ADD_USER ->
				Intent(context, LorvaViaEnableUserActivity::class.java)
			MenuItemTwoFactorHolder.Action.GENERATE_CODE ->
				LorvaViaFlowFactory.createLaunchIntent(context)!!
			
			MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID -> {
				AssoAuthenticator.openSocketSso()
				return
			}
			else -> {
				MessageUtils.logError(
					"Unsupported action is clicked in TwoFactor section in NavMenu. " +
						"action.ordinal() = " + action.ordinal
				)
				return
			}
		}.putExtra("no_collapse", "true")
		
		context.startActivity(intent)
	}
	
	private fun onTwoFactorUrlClick() {
		val url = data?.getLinkUrl()
		if(url != null)
			LinksUtils.openFaqByIndex(url, 0)
		else
			MessageUtils.logError(
				"URL should be opened at TwoFactor item in SecuritySetting, but URL is null"
			)
	}
	
	/**
	 * Activation state is read fresh on each call, so coming back from an enable or recovery flow
	 * updates the card.
	 */
	private fun updateTwoFactorView(context: Context) {
		val isDebugMode = LorvaViaModel.isDebugMode()
		val accessor = LorvaViaPlatformAccessor(AppServices.lorvaViaServices().platform())
		val isAppActivated = ApiSession.isAppActivatedLite2(isDebugMode, accessor)
		val data = MenuItemTwoFactorHolder(
			accessor,
			isDebugMode,
			isAppActivated,
			AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE),
			null, null,
			AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT)
		).let { BaseTableModelAdapter(context, it) }
		
		iconIV?.also {
			it.setImageResource(data.iconResId())
			it.imageTintList = data.iconTint()
		}
		
		contentTV?.also {
			it.text = data.contentText()
			it.stripUnderLines()
		}
		
		primaryBtn?.also {
			it.text = data.primaryButtonText()
		}
		
		secondaryBtn?.also {
			// A resource id of 0 means there is no secondary action, so the button is hidden
			// rather than left with stale text.
			if(data.secondaryButtonTextResId() != 0) {
				it.setText(data.secondaryButtonTextResId())
				it.visibility = View.VISIBLE
			} else
				it.visibility = View.GONE
		}
		
		this.data = data
	}
	
	override fun screenType(): SettingScreen = SettingScreen.SECURITY

	/**
	 * Public so that SettingsActivity.syncAutoReconnectPreference can reach it through the
	 * navigation host.
	 */
	fun syncRequiredPreference() {
		m_logic.syncAutoReconnectPreference(this)
	}
}
