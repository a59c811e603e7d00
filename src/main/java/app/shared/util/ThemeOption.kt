package app.shared.util

import android.content.Context
import control.AllowedFeatures
import control.Control
import app.shared.persistent.AppConfig

class ThemeOption(

    private val styleRes: Int,
    private val nightMode: Int,
    private val contrastFlag: Boolean,
    private val premiumFlag: Boolean = false,

    ) {

    companion object {

        /**
         * Select the best match of theme attributes.
         * @param context is used to query the system appearance mode.
         * @param themes are the candidates; the first one is used if none matches.
         * @return theme's style resource.
         */
        @JvmStatic
        fun selectBestTheme(

            context: Context,
            vararg themes: ThemeOption

        ): Int {

            // Returns the first option with the most matching criteria; on a tie the earlier
            // option wins.
            var bestIndex: Int
            val appearance: Int

            if (!(AllowedFeatures.isInternalBuild() && AllowedFeatures.isImpactTools())) {

                appearance = ThemeUtils.getAppearanceMode(context)

            }
            // The Impact tools of internal builds always select the light variant.
            else {

                // 0 is the light appearance value returned by getAppearanceMode.
                appearance = 0

            }
            val contrast = Control.instance.cacheManager.isCacheEnabled &&
                AppConfig.instance.isInverseTicksColor
            val premium = AppConfig.instance.increasedContrast

            var criteria: Int
            var bestCount = 0
            // Throws NoSuchElementException if no themes are passed; it is also the result when
            // every option scores zero.
            var bestOption = themes.first()
            for (option in themes) {

                criteria = 0
                if (appearance == option.nightMode) {

                    criteria += 1

                }
                if (contrast == option.contrastFlag) {

                    criteria += 1

                }
                if (premium == option.premiumFlag) {

                    criteria += 1

                }
                // Strictly greater, so a later option with an equal score never replaces an
                // earlier one.
                if (criteria > bestCount) {

                    bestCount = criteria
                    bestOption = option
                    // Three is the most criteria an option can match, so no later option can beat
                    // it.
                    if (bestCount == 3) {

                        break

                    }

                }

            }

            bestIndex = bestOption.styleRes
            return bestIndex

        }

    }

}
