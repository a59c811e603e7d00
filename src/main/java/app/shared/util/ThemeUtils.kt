/*
 * Derives light or dark appearance from the stored theme setting and the system night mode. For
 * each build flavour, it picks a theme style resource through ThemeOption.selectBestTheme. It also
 * builds the list of overlay styles to layer on top, for the font and the inverse ticks colour.
 * getStatusItems feeds both applyThemeStyles, which applies the overlays, and getStatusCodes,
 * which joins their codes. Settings are read from the AppConfig and Control singletons at each
 * call, and overlays are produced only on internal builds.
 */
package app.shared.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import control.AllowedFeatures
import control.Control
import res.ThemeIds
import app.shared.persistent.AppConfig

/**
 * Theme variant selector for the impact tools, internal and production builds.
 */
object ThemeUtils {

    /**
     * Returns the appearance mode, 1 for dark and 0 for light; the system setting (2) follows the night mode flag.
     */
    @JvmStatic
    fun getAppearanceMode(context: Context): Int {
        val themeInfo = AppConfig.instance.theme.toInt()
        val _returnValue: Int
        // Only the stored value 2 follows the system setting. Any other value is returned as is,
        // so a stored 1 gives dark even when the system is in light mode.
        if (themeInfo == 2) {
            if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                _returnValue = 1
            } else {
                _returnValue = 0
            }
        } else {
            _returnValue =  themeInfo
        }
        return _returnValue
    }

    @JvmStatic
    fun isDarkMode(context: Context): Boolean {
        // Any value other than 1, including unexpected stored values, reads as light.
        return getAppearanceMode(context) == 1
    }

    /** Theme of the Impact screens for the current appearance mode. */
    @JvmStatic
    fun impactThemeId(context: Context): Int =
        if (isDarkMode(context)) ThemeIds.AppTheme_Impact_Dark else ThemeIds.AppTheme_Impact

    @JvmStatic
    fun getThemeName(context: Context): String {
        return if (isDarkMode(context)) "dark" else "light"
    }

    /**
     * Applies the style of each theme overlay to the given theme.
     */
    @JvmStatic
    fun applyThemeStyles(theme: Resources.Theme) {

        var styleId: Int
        for (key in getStatusItems()) {

            styleId = key.styleId
            // With force set to true, overlay attributes override those already in the theme;
            // overlays apply in list order, so later ones win on conflicts.
            theme.applyStyle(styleId, true)

        }

    }

    @JvmStatic
    fun getThemeVariant(context: Context): Int {

        val _returnValue: Int
        if (AllowedFeatures.isInternalBuild()) {

            if (AllowedFeatures.isNonStandardBuild()) {

                if (AllowedFeatures.isImpactOnly()) {

                    // selectBestTheme scores each option by how many of appearance, contrast and
                    // premium it matches, and keeps the first highest score. Both options here
                    // share nightMode 0 and contrast false, so only increasedContrast decides:
                    // true picks AppTheme_Impact_Dark, and false picks AppTheme_Impact.
                    _returnValue  = ThemeOption.selectBestTheme(context,
                        ThemeOption(ThemeIds.AppTheme_Impact_Dark, 0, false, true),
                        ThemeOption(ThemeIds.AppTheme_Impact, 0, false, false))

                } else {

                    // Example: with appearance 1 and both contrast and increasedContrast off, the
                    // four options score 1, 2, 2 and 3, so AppTheme_Pure is chosen.
                    _returnValue = ThemeOption.selectBestTheme(context,
                        ThemeOption(ThemeIds.AppTheme_Impact_Pure_Dark, 0, false, true),
                        ThemeOption(ThemeIds.AppTheme_Pure_Dark, 1, false, true),
                        ThemeOption(ThemeIds.AppTheme_Impact_Pure, 0, false, false),
                        ThemeOption(ThemeIds.AppTheme_Pure, 1, false, false))
                }

            } else {

                _returnValue  =
                    ThemeOption.selectBestTheme(context,
                        ThemeOption(ThemeIds.AppTheme_Test_Dark, 0, false, true),
                        ThemeOption(ThemeIds.AppTheme_Test, 1, false, true),
                        ThemeOption(ThemeIds.AppTheme_Test_Pure_Dark, 0, false, false),
                        ThemeOption(ThemeIds.AppTheme_Test_Pure, 1, false, false))

            }

        } else {

            // Every option here has premiumFlag false, so only appearance and contrast separate
            // them; dark appearance with contrast on scores 3 for AppTheme_HighContrast_Dark.
            _returnValue = ThemeOption.selectBestTheme(context,
                ThemeOption(ThemeIds.AppTheme, 0, false),
                ThemeOption(ThemeIds.AppTheme_Dark, 1, false),
                ThemeOption(ThemeIds.AppTheme_HighContrast, 0, true),
                ThemeOption(ThemeIds.AppTheme_HighContrast_Dark, 1, true))

        }
            return _returnValue

    }

    /**
     * Return the codes of all applicable theme overlays combined.
     * @return the resulting key string, for example "P", "PI", or "".
     */
    @JvmStatic
    fun getStatusCodes(): String {

        // With the font overlay and inverse ticks both active this gives "PI"; with no overlays it
        // gives an empty string.
        return getStatusItems().joinToString(separator = "") { it.code.toString() }

    }

    /**
     * Collect the theme overlays depending on user-configurable appearance settings and features.
     * @return a list of status items, possibly empty.
     */
    @JvmStatic
    fun getStatusItems(): List<ThemeOverlayKey> {

        val items = ArrayList<ThemeOverlayKey>()
        var styleId: Int
        if (AllowedFeatures.isInternalBuild()) {

            // The font overlay is added only when system fonts are turned off; its style depends
            // on the build variant.
            if (!AppConfig.instance.systemFonts) {

                styleId = if (AllowedFeatures.isNonStandardBuild()) {
                    if (AllowedFeatures.isImpactOnly()) ThemeIds.ExplicitDyslexiaFont_Impact_Light else ThemeIds.ExplicitDyslexiaFont_Pure_Light
                } else {
                    ThemeIds.ExplicitDyslexiaFont_Default
                }
                items.add(ThemeOverlayKey('P', styleId))

            }
            // This condition matches the contrast criterion in selectBestTheme, so the inverse
            // ticks overlay and the contrast theme choice turn on together. It is added after 'P',
            // which fixes the "PI" order.
            if (Control.instance.cacheManager.isCacheEnabled && AppConfig.instance.isInverseTicksColor) {
                items.add(ThemeOverlayKey('I', ThemeIds.InverseTicksColor))
            }

        }
        return items

    }

}
