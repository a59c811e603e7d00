/*
 * Shows the top-level settings list with a search box and routes to each settings sub-screen
 * through the Navigation component. Every text change runs a search against Control's settings
 * builder, then shows the full list, the matching results or a no-results view. A sub-screen can
 * be opened from the launching intent's extra or through openSpecificSettingScreen. Both paths go
 * through navigateToScreen, which acts only while the nav controller is on the main settings
 * destination.
 */
package sab.gt.activity.config

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import app.compat.AndroidResources
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.util.BaseUIUtil
import control.Control
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import sab.gt.ui.AsciiEditText
import shared.app.BaseClient
import text.CoreUtils

class MainSettingsFragment : BaseFragment<BaseSubscription>(), SettingsAdapter.SettingScreenProvider {

    /**
     * These four are assigned in onCreateViewGuarded, and executeSearch and setShowNoResultsFound
     * read them, so calling those before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_adapter : MainSettingsAdapter
    lateinit var m_recyclerView : RecyclerView
    lateinit var m_layoutNoResultsFound : View
    lateinit var m_editor : AsciiEditText

    /**
     * Runs on every keystroke. An empty query restores the adapter's full list; otherwise the
     * builder's matches are shown, or the no-results view if there are none.
     */
    private fun executeSearch() =
        m_editor.text.toString().run {
            if(CoreUtils.isEmpty(this)){
                m_adapter.clearSearch()
                setShowNoResultsFound(false)
            }else{
                with(Control.getInstance().settingsBuilder.search(this)){
                    if(isEmpty()){
                        setShowNoResultsFound(true)
                    }else{
                        setShowNoResultsFound(false)
                        m_adapter.showSearchResults(this)
                    }
                }
            }
        }

    /**
     * Every action id here starts from main_settings, so navigation is attempted only from that
     * destination; elsewhere, or with no current destination, the call does nothing. A screen with
     * no case here throws IllegalArgumentException.
     */
    private fun navigateToScreen(navController: NavController, screen: SettingScreen, shouldFinishOnBack: Boolean) =
        navController.currentDestination?.run {
            if(id == R.id.main_settings){
                when(screen){
                    SettingScreen.ACCOUNT -> navController.navigate(R.id.action_main_settings_to_account_settings)
                    // The security screen receives the finish-on-back flag only when it is true;
                    // otherwise it gets an empty bundle.
                    SettingScreen.SECURITY -> navController.navigate(R.id.action_main_settings_to_security_settings,
                        if(shouldFinishOnBack) bundleOf("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED" to shouldFinishOnBack) else Bundle())
                    SettingScreen.NOTIFICATION -> {
                        val bundle = Bundle()

                        // When finishing on back, the notification screen gets the launching
                        // intent's FYI_SETTING_CODE if that is not blank, and otherwise a
                        // deep-link flag. For example, an intent with no code yields
                        // shouldDeepLinkToFyiNotifications=true plus
                        // SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED=true.
                        if(shouldFinishOnBack){
                            val fyiSettingCode = requireActivity().intent.extras?.getString("FYI_SETTING_CODE")

                            if(CoreUtils.isNotBlank(fyiSettingCode)){
                                bundle.putString("FYI_SETTING_CODE", fyiSettingCode)
                            }else{
                                bundle.putBoolean("shouldDeepLinkToFyiNotifications", true)
                            }

                            bundle.putBoolean("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED", shouldFinishOnBack)
                        }

                        navController.navigate(R.id.action_main_settings_to_notification_settings, bundle)
                    }
                    SettingScreen.TRADING -> navController.navigate(R.id.action_main_settings_to_trading_settings)
                    SettingScreen.DISPLAY -> navController.navigate(R.id.action_main_settings_to_display_settings)
                    SettingScreen.LOCALIZATION -> navController.navigate(R.id.action_main_settings_to_localization_settings)
                    SettingScreen.ADVANCED -> navController.navigate(R.id.action_main_settings_to_advanced_settings)
                    else -> throw IllegalArgumentException("${screen.name} does not exist.")
                }
            }
        }

    /**
     * Keeps exactly one of the result list and the no-results layout visible.
     */
    private fun setShowNoResultsFound(showNoResults: Boolean) =
        if(showNoResults){
            m_layoutNoResultsFound.visibility = View.VISIBLE
            m_recyclerView.visibility = View.GONE
        }else{
            m_layoutNoResultsFound.visibility = View.GONE
            m_recyclerView.visibility = View.VISIBLE
        }

    /**
     * This fragment subscribes to nothing, so every key yields the null subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        run {
            inflater.inflate(R.layout.main_settings_fragment, container, false).also { view ->
                m_recyclerView = view.findViewById(R.id.settings)
                m_layoutNoResultsFound = view.findViewById(R.id.layoutNoResultsFound)
                m_adapter = MainSettingsAdapter(this@MainSettingsFragment)
                m_recyclerView.adapter = m_adapter
                m_editor = view.findViewById(R.id.search)
                // Characters rejected by the AsciiEditText trigger a long toast warning.
                m_editor.setInvalidCharacterListener { Toast.makeText(context, AndroidResources.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show() }
                m_editor.addTextChangedListener(object : TextWatcher{
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        executeSearch()
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })

                // Only the search action is consumed, by closing the keyboard, because the search
                // itself has already run from the text watcher. Returning false leaves other
                // actions to default handling.
                m_editor.setOnEditorActionListener { _, actionId, _ ->
                    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                        BaseUIUtil.hideKeyboardFromBinder(context, m_editor.windowToken)
                        true
                    }else{
                        false
                    }
                }
            }
        }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val activity = requireActivity()
        // Opens the sub-screen requested by the launching intent, then drops the extra so it is not opened again.
        activity.intent?.extras?.getString("sab.gt.configuration.settings_sub_screen")?.let {
            // Passing true gives the sub-screen the finish-on-back extras that navigateToScreen
            // builds.
            openSpecificSettingScreen(activity, it, true)
        }
        activity.intent?.removeExtra("sab.gt.configuration.settings_sub_screen")
    }

    override fun openSpecificSettingScreen(context: Context, settingTypeId: String, shouldFinishOnBack: Boolean) {
        with(NavHostFragment.findNavController(this)){
            currentDestination?.run {
                if(id == R.id.main_settings){
                    val settingsScreen = SettingScreen.fromTypeId(settingTypeId)
                    // Only a logged-in user opening a screen whose needAuthentication() is true
                    // goes through RoRwSwitchLogic, which navigates in its callback. Any other
                    // case navigates directly. If there is no activity, nothing opens and an error
                    // is logged.
                    if(BaseClient.getInstance().isLoggedIn && settingsScreen.needAuthentication()){
                        activity?.let {
                            RoRwSwitchLogic.startIfReady(it, null, { _ -> navigateToScreen(this@with, settingsScreen, shouldFinishOnBack) }, null, null)
                        } ?: logger().err(".openSpecificSettingScreen can't navigate to screen $settingTypeId activity is null")
                    }else{
                        navigateToScreen(this@with, settingsScreen, shouldFinishOnBack)
                    }
                }
            }
        }
    }
}
