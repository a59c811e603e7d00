/*
 * Builds the display settings screen, combining preference rows loaded from XML with hand-wired
 * views for the app theme and for resetting muted messages. Preferences are set up in
 * onCreatePreferences, and the custom views are set up in onViewCreated once the layout exists.
 * The increased-contrast, system-fonts and theme controls each write the choice to AppConfig and
 * then recreate the activity. Because of that recreation, the message-reset flag is carried
 * through the saved instance state, so the fragment that comes back still shows the "done" label.
 */
package sab.gt.impact.setting

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.annotation.Keep
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import control.AllowedFeatures
import control.Control
import sab.gt.app.R
import app.shared.persistent.AppConfig
import app.shared.persistent.CloseAllPositionsStore
import app.settings.ConfigPreferenceLogic

@SuppressLint("NonConstantResourceId")
@Keep
class ImpactDisplaySettingFragment : BaseImpactSettingFragment() {
    /**
     * True once the reset button has been tapped. It survives activity recreation through
     * onSaveInstanceState and onViewCreated, and it decides which of the button and the label is
     * visible.
     */
    private var m_isMutedMessagesReset = false
    /**
     * Assigned in setupResetMessages before updateResetMessages first reads it. Any earlier access
     * throws because the property is lateinit.
     */
    private lateinit var m_resetMessagesButton: View
    private lateinit var m_messagesResetDoneLabel: View

    override fun layoutResId() = R.layout.impact_display_setting_fragment

    /**
     * The preference XML must be added before m_logic and the switch setups look up preferences,
     * because findPreference returns null for keys not yet added.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        val config = AppConfig.INSTANCE
        config.postOrderStatusScreen = config.postOrderStatusScreen
        addPreferencesFromResource(R.xml.impact_setting_display)
        m_logic.initDisplayPreferences()
        m_logic.initDisplayListeners()
        setupIncreasedContrastPreference()
        setupSystemFontsPreference()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE", m_isMutedMessagesReset)
    }

    /**
     * The saved flag is restored before setupResetMessages runs, so the first updateResetMessages
     * call already shows the restored state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let {
            m_isMutedMessagesReset = it.getBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE")
        }
        setupThemeChanging(view)
        setupResetMessages(view)
    }

    /**
     * The switch writes to AppConfig itself rather than letting the framework persist the value.
     * It then recreates the activity so the new contrast setting takes effect.
     */
    private fun setupIncreasedContrastPreference() {
        findPreference<SwitchPreferenceCompat>("INCREASED_CONTRAST")?.apply {
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, value1 ->
                    val value = value1 as Boolean
                    AppConfig.INSTANCE.setIncreasedContrast(value)
                    (preference as SwitchPreferenceCompat).isChecked = value
                    activity?.recreate()
                    // Returning false tells the preference framework not to apply or store the
                    // change, since AppConfig has already been updated and isChecked set by hand.
                    return@OnPreferenceChangeListener false
                }
        }
    }

    private fun setupSystemFontsPreference() {
        findPreference<SwitchPreferenceCompat>("SYSTEM_FONTS")?.apply {
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, value1 ->
                    val value = value1 as Boolean
                    AppConfig.INSTANCE.setSystemFonts(value)
                    (preference as SwitchPreferenceCompat).isChecked = value
                    // The activity is recreated only while the fragment is attached. Otherwise the
                    // font setting is stored but not applied until a later start.
                    activity?.recreate()
                    return@OnPreferenceChangeListener false
                }
        }
    }

    /**
     * The reset is one-way for this screen's lifetime. After a tap the button becomes INVISIBLE,
     * not GONE, and the label takes its place in the layout.
     */
    private fun setupResetMessages(view: View) {
        m_resetMessagesButton = view.findViewById(R.id.reset_messages)
        m_messagesResetDoneLabel = view.findViewById(R.id.messages_reset_done)
        updateResetMessages()
        m_resetMessagesButton.setOnClickListener {
            Control.getInstance().clearHaltedContracts()
            CloseAllPositionsStore.closeAllPositions()
            m_isMutedMessagesReset = true
            updateResetMessages()
        }
    }

    private fun updateResetMessages() {
        m_resetMessagesButton.visibility = if (m_isMutedMessagesReset) View.INVISIBLE else View.VISIBLE
        m_messagesResetDoneLabel.visibility = if (m_isMutedMessagesReset) View.VISIBLE else View.INVISIBLE
    }

    /**
     * In the Impact tools build the theme header and container are hidden and no listeners are
     * attached. Otherwise the radio button and image matching the stored theme are highlighted,
     * and the other two images are dimmed.
     */
    @SuppressLint("ApplySharedPref")
    private fun setupThemeChanging(view: View) {
        if (AllowedFeatures.isImpactTools()) {
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            return
        }

        val lightTheme = view.findViewById<RadioButton>(R.id.light_theme_button)
        val darkTheme = view.findViewById<RadioButton>(R.id.dark_theme_button)
        val systemTheme = view.findViewById<RadioButton>(R.id.system_theme_button)

        val lightImage = view.findViewById<ImageView>(R.id.light_theme)
        val darkImage = view.findViewById<ImageView>(R.id.dark_theme)
        val systemImage = view.findViewById<ImageView>(R.id.system_theme)

        val theme = AppConfig.INSTANCE.getTheme()

        // Theme values: 0 = light, 1 = dark, 2 = follow system
        when (theme.toInt()) {
            0 -> {
                lightTheme.isChecked = true
                lightImage.isActivated = true
                darkImage.imageAlpha = ALPHA_40
                systemImage.imageAlpha = ALPHA_40
            }

            1 -> {
                darkTheme.isChecked = true
                darkImage.isActivated = true
                lightImage.imageAlpha = ALPHA_40
                systemImage.imageAlpha = ALPHA_40
            }

            2 -> {
                systemTheme.isChecked = true
                systemImage.isActivated = true
                lightImage.imageAlpha = ALPHA_40
                darkImage.imageAlpha = ALPHA_40
            }
        }

        // Each container click does nothing if its theme is already stored. Otherwise it stores
        // the new value as a string, checks only the matching button, applies the theme and
        // recreates the activity. For example, tapping dark while the theme is 0 stores "1" and
        // rebuilds the screen.
        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            if (AppConfig.INSTANCE.getTheme().toInt() != 0) {
                AppConfig.INSTANCE.setTheme("0")
                lightTheme.isChecked = true
                darkTheme.isChecked = false
                systemTheme.isChecked = false
                activity?.let {
                    ConfigPreferenceLogic.applyThemeSetting(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            if (AppConfig.INSTANCE.getTheme().toInt() != 1) {
                AppConfig.INSTANCE.setTheme("1")
                lightTheme.isChecked = false
                darkTheme.isChecked = true
                systemTheme.isChecked = false
                activity?.let {
                    ConfigPreferenceLogic.applyThemeSetting(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            if (AppConfig.INSTANCE.getTheme().toInt() != 2) {
                AppConfig.INSTANCE.setTheme("2")
                lightTheme.isChecked = false
                darkTheme.isChecked = false
                systemTheme.isChecked = true
                activity?.let {
                    ConfigPreferenceLogic.applyThemeSetting(it)
                    it.recreate()
                }
            }
        }
    }

    companion object {
        /**
         * imageAlpha takes 0 to 255, so 102 draws the image at 40 percent opacity (102 / 255 =
         * 0.4).
         */
        private const val ALPHA_40 = 102
    }
}
