/*
 * Shows the security settings: preferences loaded from XML plus, outside Impact-settings mode, an
 * embedded two-factor item. The item's views are found once in initTwoFactorView, filled on every
 * resume by updateTwoFactorView from a fresh MenuItemTwoFactorHolder wrapped in a
 * BaseTableModelAdapter, and released in onDestroyView. That adapter is kept in data, so later
 * taps on the buttons or the link use the actions and URL computed at the last resume. In
 * Impact-settings mode the two-factor views are hidden and never bound, so the view fields stay
 * null and the ?. updates do nothing. The reconnect preference is set up again on resume and
 * whenever the activity calls syncRequiredPreference.
 */
package sab.gt.impact.setting

import AlvoVik.LorvaViaClient
import adapters.BaseTableModelAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.client.Client
import app.compat.AndroidResources
import control.AllowedFeatures
import lorvavia.LorvaViaFlowFactory
import lorvavia.LorvaViaPlatformAccessor
import app.lorvavia.LorvaViaModel
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import app.activity.navmenu.MenuItemTwoFactorHolder
import app.activity.navmenu.MenuItemTwoFactorHolder.Action
import sab.gt.app.R
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import app.config.AppServices
import sso.AssoAuthenticator
import utils.MessageUtils

class ImpactSecuritySettingFragment : BaseImpactSettingFragment() {
    /**
     * Last adapter built by updateTwoFactorView; null until the first resume, and read by the
     * click handlers.
     */
    private var data: BaseTableModelAdapter? = null
    /**
     * The four view fields are null while the two-factor section is hidden or after onDestroyView.
     */
    private var iconIV: ImageView? = null
    private var contentTV: LinkTextView? = null
    private var primaryBtn: TextView? = null
    private var secondaryBtn: TextView? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        addPreferencesFromResource(R.xml.impact_setting_security)
        // The reconnect security preference of this screen is kept or removed, and its summary set.
        m_logic.setupReconnectSecurityPreference(this)

        // && binds tighter than ||: SAVE_USERNAME is removed in Impact-settings mode, or when the
        // client is neither logged in nor secondary live; logged out but secondary live keeps it.
        if (AllowedFeatures.isImpactSettings() || !Client.getInstance().isLoggedIn && !Client.getInstance().isSecondaryLive) {
            removePreference("SAVE_USERNAME")
        }
    }

    override fun layoutResId(): Int {
        return R.layout.impact_security_setting_fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In Impact-settings mode both the header and the item are hidden, and initTwoFactorView
        // is skipped.
        if (AllowedFeatures.isImpactSettings()) {
            val twoFactorHeader: View = view.findViewById(R.id.twoFactorHeader)
            BaseUIUtil.setVisibleOrGone(twoFactorHeader, false)

            val twoFactor: View = view.findViewById(R.id.ib_key_two_factor)
            BaseUIUtil.setVisibleOrGone(twoFactor, false)
        } else {
            initTwoFactorView(view)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume so the item shows the activation state current at that moment.
        updateTwoFactorView(requireContext())
        syncRequiredPreference()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the view references set in initTwoFactorView are
        // dropped here.
        clearTwoFactorView()
    }

    private fun initTwoFactorView(root: View) {
        // apply the two-factor item constraints to the embedded layout
        val constraint: ConstraintSet = ConstraintSet()
        constraint.load(root.context, R.layout.nav_menu_item_twofactor_constraints)
        val twoFactorLayout: ConstraintLayout = root.findViewById(R.id.ib_key_two_factor)
        constraint.applyTo(twoFactorLayout)

        iconIV = root.findViewById(R.id.iconImageView)

        contentTV = root.findViewById(R.id.contentTextView)
        contentTV!!.linkClickCallback({ onTwoFactorUrlClick() }, true)

        primaryBtn = root.findViewById(R.id.primaryActionButton)
        // true selects the holder's primary action and false its secondary action in
        // onTwoFactorActionClick.
        primaryBtn!!.setOnClickListener { onTwoFactorActionClick(true) }

        secondaryBtn = root.findViewById(R.id.secondaryActionButton)
        secondaryBtn!!.setOnClickListener { onTwoFactorActionClick(false) }
    }

    private fun clearTwoFactorView() {
        iconIV = null
        contentTV = null
        primaryBtn = null
        secondaryBtn = null
    }

    private fun updateTwoFactorView(context: Context) {
        val debugMode: Boolean = LorvaViaModel.isDebugMode()
        val platformAdapter: LorvaViaPlatformAccessor = LorvaViaPlatformAccessor(AppServices.getInstance().getServices())
        // Debug mode and activation state are computed fresh on each call, not cached.
        val isAppActivated: Boolean = LorvaViaClient.isAppActivatedLite2(debugMode, platformAdapter)

        val titleResId: Int = R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE
        val shortTitleResId: Int = R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT

        val holder: MenuItemTwoFactorHolder = MenuItemTwoFactorHolder(
            platformAdapter,
            debugMode,
            isAppActivated,
            AndroidResources.getString(titleResId),
            null,
            null,
            AndroidResources.getString(shortTitleResId)
        )

        val data: BaseTableModelAdapter = BaseTableModelAdapter(context, holder)

        // When the views are not bound these calls do nothing, but data is still stored at the
        // end.
        iconIV?.setImageResource(data.iconResId)
        iconIV?.imageTintList = data.getIconTint()
        contentTV?.let { tv ->
            tv.text = data.text
            tv.stripUnderLines()
        }

        primaryBtn?.text = data.primaryText
        secondaryBtn?.let { btn ->
            if (data.secondaryTextRes != 0) {
                btn.setText(data.secondaryTextRes)
                btn.visibility = View.VISIBLE
            } else {
                btn.visibility = View.GONE
            }
        }

        // Kept for the click handlers, which read its holder actions and linkUrl.
        this.data = data
    }

    private fun onTwoFactorActionClick(isPrimary: Boolean) {
        // Null when no adapter has been built yet or the holder has no action for that button; the
        // tap is then only logged.
        val action: Action? = if (isPrimary) data?.holder?.primaryAction else data?.holder?.secondaryAction
        if (action != null) {
            onTwoFactorClick(action)
        } else {
            MessageUtils.logError("${if (isPrimary) "PrimaryAction" else "SecondaryAction"} in TwoFactor item has been clicked in SecuritySetting screen, but related Action is null")
        }
    }

    private fun onTwoFactorClick(action: Action) {
        val activity = getActivity()
        // A tap while no activity is attached is ignored.
        if (activity == null) return

        val intent: Intent
        when (action) {
            Action.ACTIVATE_VIA_SID -> {
                // This action opens SSO directly and starts no intent.
                AssoAuthenticator.openSocketSso()
                return
            }

            Action.ADD_USER -> {
                intent = Intent(activity, LorvaViaEnableUserActivity::class.java)
            }

            Action.RECOVER_UUID -> {
                intent = LorvaViaUuidRecoveryActivity.createStartIntent(activity, true)
            }

            Action.RECOVER_COMMON -> {
                intent = IxneDexActivity.createStartIntent(activity, true)
            }

            Action.GENERATE_CODE -> {
                // !! throws if the factory returns no intent.
                intent = LorvaViaFlowFactory.createLaunchIntent(activity)!!
            }

            else -> {
                // Any other action is only logged, with its ordinal.
                MessageUtils.logError("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = ${action.ordinal}")
                return
            }
        }

        // The flag is put as the String "true", not a Boolean, so a reader must use
        // getStringExtra.
        intent.putExtra("no_collapse", true.toString())
        activity.startActivity(intent)
    }

    private fun onTwoFactorUrlClick() {
        val url: String? = data?.linkUrl
        if (url != null) {
            // The URL is opened through openFaqByIndex with index 0.
            LinksUtils.openFaqByIndex(url, 0)
        } else {
            MessageUtils.logError("URL should be opened at TwoFactor item in SecuritySetting, but URL is null")
        }
    }

    /**
     * Called from onResume and by ImpactSettingsActivity.syncAutoReconnectPreference when this
     * fragment is the visible destination.
     */
    fun syncRequiredPreference() {
        // set up again on resume: the available authentication (biometric / PIN) may have changed
        m_logic.setupReconnectSecurityPreference(this)
    }

    companion object
}
