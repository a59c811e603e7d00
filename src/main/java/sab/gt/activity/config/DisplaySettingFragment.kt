/*
 * Shows the Display settings screen: a preference list built by the base class for the DISPLAY
 * screen type, inside a custom layout that adds a theme picker. After the base class fills the
 * preferences, the shared helper sets up extra preference behavior. Once the view exists, three
 * theme containers are linked to a stored theme value, where 0 is light, 1 is dark and 2 is
 * system. A click on a container stores its value, updates the radio buttons, applies the theme
 * and recreates the activity. When Impact tools are allowed, the theme section is hidden and no
 * listeners are attached.
 */
package sab.gt.activity.config

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import control.AllowedFeatures
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import app.shared.persistent.AppConfig as AppSettings
import app.settings.ConfigPreferenceLogic

/**
 * A fragment subclass (mostly just its layout) which displays many Display settings items.
 */
public class DisplaySettingFragment : BaseSettingFragment() {


    /**
     * Enable creation of the custom display setting screen.
     */
    override fun layoutResId() : Int {
        // This layout holds the theme header, containers, buttons and images that
        // setupThemeChanging looks up by ID.
        return R.layout.display_setting_fragment
    }


    /**
     * Sets up the display preferences.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must come first, because the super call assigns m_logic, which the next three calls use.
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Add custom logic for handling various preferences.
        m_logic.setupComboPositions()
        m_logic.setupLegacyMenu(activity)
        m_logic.setupNavBarPreference()
    }


    /**
     * Set up theme change handling.
     */
    private fun setupThemeChanging(view: View) {
        // Hide app theme functionality if  Impact is enabled
        if (AllowedFeatures.isImpactTools()) {
            // Returning early leaves the stored theme untouched and adds no click handling.
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            return
        }
        val lightThemeButton = view.findViewById<RadioButton>(R.id.light_theme_button)
        val darkThemeButton = view.findViewById<RadioButton>(R.id.dark_theme_button)
        val systemThemeButton = view.findViewById<RadioButton>(R.id.system_theme_button)
        val lightTheme = view.findViewById<ImageView>(R.id.light_theme)
        val darkTheme = view.findViewById<ImageView>(R.id.dark_theme)
        val systemTheme = view.findViewById<ImageView>(R.id.system_theme)
        // The stored value is converted with toInt() before matching it against 0, 1 or 2.
        val themeValue = AppSettings.instance.getTheme()
        // The current choice is checked and its image activated, and the other two images are
        // dimmed to ALPHA_40; a value outside 0 to 2 leaves nothing checked or dimmed.
        when (themeValue.toInt()) {
            0 -> {
                lightThemeButton.isChecked = true
                lightTheme.isActivated = true
                darkTheme.imageAlpha = ALPHA_40
                systemTheme.imageAlpha = ALPHA_40
            }
            1 -> {
                darkThemeButton.isChecked = true
                darkTheme.isActivated = true
                lightTheme.imageAlpha = ALPHA_40
                systemTheme.imageAlpha = ALPHA_40
            }
            2 -> {
                systemThemeButton.isChecked = true
                systemTheme.isActivated = true
                lightTheme.imageAlpha = ALPHA_40
                darkTheme.imageAlpha = ALPHA_40
            }
        }
        val lightContainer = view.findViewById<LinearLayout>(R.id.light_container)
        // A click on the theme already chosen does nothing, so the activity is not recreated
        // needlessly.
        lightContainer.setOnClickListener { v: View? ->
            if (AppSettings.instance.getTheme().toInt() != 0) {
                // Stored first, so the recreated screen's setupThemeChanging reads the new value
                // and marks this choice.
                AppSettings.instance.setTheme("0")
                // All three buttons are set here so that exactly one stays checked; image alpha is
                // left alone because the recreate rebuilds these views.
                lightThemeButton.isChecked = true
                darkThemeButton.isChecked = false
                systemThemeButton.isChecked = false
                // With no attached activity, the value is still saved, but it is neither applied
                // nor redrawn here.
                activity?.let { activity ->
                    ConfigPreferenceLogic.applyThemeSetting(activity)
                    activity.recreate()
                }
            }
        }
        val darkContainer = view.findViewById<LinearLayout>(R.id.dark_container)
        darkContainer.setOnClickListener { v: View? ->
            if (AppSettings.instance.getTheme().toInt() != 1) {
                // Same sequence as the light container, for value 1.
                AppSettings.instance.setTheme("1")
                lightThemeButton.isChecked = false
                darkThemeButton.isChecked = true
                systemThemeButton.isChecked = false
                activity?.let { activity ->
                    ConfigPreferenceLogic.applyThemeSetting(activity)
                    activity.recreate()
                }
            }
        }
        val systemContainer = view.findViewById<LinearLayout>(R.id.system_container)
        systemContainer.setOnClickListener { v: View? ->
            if (AppSettings.instance.getTheme().toInt() != 2) {
                // Same sequence as the light container, for value 2.
                AppSettings.instance.setTheme("2")
                lightThemeButton.isChecked = false
                darkThemeButton.isChecked = false
                systemThemeButton.isChecked = true
                activity?.let { activity ->
                    ConfigPreferenceLogic.applyThemeSetting(activity)
                    activity.recreate()
                }
            }
        }
    }


    /**
     * Allow hookups onto the custom UI components.
     */
    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after the super call, so the base class's divider and back handling are already in
        // place.
        setupThemeChanging(view)
    }


    /**
     * Selects which items the settings builder puts into this screen's preference root.
     */
    override fun screenType(): SettingScreen {
        return SettingScreen.DISPLAY
    }


    companion object {
        /**
         * 255 × 0.4 = 102.0, truncated to 102, which is about 40% on the 0 to 255 image alpha
         * scale.
         */
        private const val ALPHA_40 = (255 * 0.4f).toInt()
    }
}
