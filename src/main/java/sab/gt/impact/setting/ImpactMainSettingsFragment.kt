/*
 * Shows the main Impact settings list in a RecyclerView and sends each row tap to the matching
 * settings screen. The adapter is given this fragment as its SettingScreenProvider and calls back
 * openSpecificSettingScreen with a type id. That method starts an activity, opens the SSO browser
 * or follows a nav-graph action, and it acts only while the nav controller is still on the main
 * settings destination. The toolbar's expanded flag is read from the activity's collapser on pause
 * and on save, kept in m_toolbarExpanded and applied again on resume, so the toolbar comes back as
 * the user left it.
 */
package sab.gt.impact.setting

import impact.settings.ImpactSettingsAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import sab.gt.activity.config.SettingsAdapter
import sab.gt.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity
import sab.gt.app.R
import sab.gt.impact.fyi.ImpactFyiSettingsActivity
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.config.SettingScreen
import app.config.AppServices
import shared.app.BaseClient
import sso.AssoAuthenticator
import ssoserver.SsoAction

/**
 * Main Impact settings list. Rows come from an ImpactSettingsAdapter built on this provider, and a row
 * tap opens its screen through openSpecificSettingScreen.
 */
class ImpactMainSettingsFragment : BaseFragment<BaseSubscription>(), SettingsAdapter.SettingScreenProvider {
    /**
     * Assigned in onCreateViewGuarded; reading it before the view is built throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_recyclerView: RecyclerView

    /** This value stores whether the toolbar is collapsed or expanded  */
    var m_toolbarExpanded: Boolean = true

    /**
     * Nothing is prepared at creation; all setup happens when the view is inflated.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.impact_main_settings_fragment, container, false)

        m_recyclerView = view.findViewById<View>(R.id.settings) as RecyclerView
        // Passing this makes the fragment the adapter's SettingScreenProvider, so row taps come
        // back to openSpecificSettingScreen.
        val adapter = ImpactSettingsAdapter(this)
        m_recyclerView.setAdapter(adapter)


        val dividerItemDecoration = DividerItemDecoration(
            m_recyclerView.getContext(),
            DividerItemDecoration.VERTICAL
        )
        // Replaces the default divider of DividerItemDecoration; the !! below makes a missing
        // drawable fail at view creation with a NullPointerException.
        val noIconDrawable = AppCompatResources.getDrawable(
            m_recyclerView.getContext(),
            R.drawable.impact_preference_list_divider
        )
        dividerItemDecoration.setDrawable(noIconDrawable!!)
        m_recyclerView.addItemDecoration(dividerItemDecoration)

        // Only a recreated fragment has a bundle; if the key is absent the flag stays expanded
        // (true), and the value is applied in onResumeGuarded.
        if (savedInstanceState != null) {
            m_toolbarExpanded = savedInstanceState.getBoolean(TOOLBAR_EXPANDED_SAVED, true)
        }

        return view
    }

    /**
     * If there is no base activity or no collapser, the flag falls back to true, so the next
     * resume expands the toolbar.
     */
    override fun onPauseGuarded() {
        super.onPauseGuarded()

        // remember the toolbar state so it can be restored on resume
        m_toolbarExpanded = getBaseActivity()?.twsToolbarCollapser?.isExpanded ?: true
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // return it to previous state -- expanded or collapsed
        getBaseActivity()?.twsToolbarCollapser?.setExpanded(m_toolbarExpanded, true)
    }

    /**
     * This screen uses no data subscription and returns the shared null subscription for any key.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // Without a collapser nothing is written, and a later restore then reads the default true.
        getBaseActivity()?.twsToolbarCollapser?.let { collapser ->
            outState.putBoolean(TOOLBAR_EXPANDED_SAVED, collapser.isExpanded)
        }
    }

    override fun openSpecificSettingScreen(context: Context, settingTypeId: String, animated: Boolean) {
        val navController: NavController = NavHostFragment.findNavController(this)
        // A tap that arrives after navigation has already left the main screen, such as a second
        // quick tap, is ignored, because the action ids used below are defined on
        // impact_main_settings.
        val currentDestinationId = navController.currentDestination?.id
        if (currentDestinationId != R.id.impact_main_settings) {
            return
        }

        // The first six cases leave the nav graph; only the else branch navigates inside it.
        when (val screen = SettingScreen.fromTypeId(settingTypeId)) {
            SettingScreen.IMPACT_LENS -> getActivity()?.let { activity -> activity.startActivity(AppServices.lenses().createLensSettingsImpactIntent(activity)) }
            SettingScreen.IMPACT_FINANCIAL_PREF -> getActivity()?.let { activity -> activity.startActivity(AppServices.lenses().createLensSettingsFinIntent(activity)) }
            SettingScreen.IMPACT_ACCOUNT -> AssoAuthenticator.openSsoBrowser(context, SsoAction.ACCOUNT_SETTINGS)
            SettingScreen.IMPACT_USER -> AssoAuthenticator.openSsoBrowser(context, SsoAction.SETTINGS)
            SettingScreen.IMPACT_NOTIFICATIONS -> {
                val intent = Intent(context, ImpactFyiSettingsActivity::class.java)
                // For a read-only account the intent goes to startRwAsync instead of being started
                // directly.
                if (BaseClient.isReadOnlyAccount()) {
                    roRwSwitchLogic().startRwAsync(intent)
                } else {
                    // Uses the fragment's own context, not the context argument; requireContext
                    // throws if the fragment is detached.
                    requireContext().startActivity(intent)
                }
            }

            SettingScreen.IMPACT_NEWS_LANGUAGE -> getActivity()?.let { activity -> activity.startActivity(NewsLanguageSettingsActivity.getStartIntent(activity)) }

            else -> {
                // Assigned exactly once in each branch of the inner when; any other screen throws,
                // so an id like "xyz" fails with "xyz does not exist.".
                val destinationId: Int
                when (screen) {
                    SettingScreen.IMPACT_ADVANCED -> destinationId =
                        R.id.action_impact_main_settings_to_advanced_settings
                    SettingScreen.IMPACT_DISPLAY -> destinationId =
                        R.id.action_impact_main_settings_to_impact_setting_display
                    SettingScreen.IMPACT_SECURITY -> destinationId =
                        R.id.action_impact_main_settings_to_impact_setting_security
                    SettingScreen.IMPACT_LOCALIZATION -> destinationId =
                        R.id.action_impact_main_settings_to_impact_setting_localization

                    else -> throw IllegalArgumentException("$settingTypeId does not exist.")
                }
                navController.navigate(destinationId)
            }
        }
    }

    companion object {
        /**
         * Bundle key under which the toolbar's expanded flag is saved and restored.
         */
        private const val TOOLBAR_EXPANDED_SAVED = "toolbar_expanded"
    }
}
