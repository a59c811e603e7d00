/*
 * Extends the base preference handler so that the privacy mode switch shows its description with
 * an inline icon. After the inherited setup runs, the icon is tinted with the theme color, sized
 * to 13 dp square, and drawn over the placeholder character in the summary.
 */
package impact.settings

import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.TwoStatePreference
import app.compat.AndroidResources
import sab.gt.app.R
import sab.gt.shared.activity.config.ConfigPreferenceHandler
import sab.gt.shared.activity.config.PreferenceFragmentHost
import app.shared.util.BaseUIUtil

class SettingLogic(provider: PreferenceFragmentHost) : ConfigPreferenceHandler(provider) {

    override fun setupPrivacyModePreference() {
        super.setupPrivacyModePreference()
        (host.findPreference("PRIVACY_MODE") as TwoStatePreference?)?.let {
            val drawable = AppCompatResources.getDrawable(
                host.activity,
                R.drawable.ic_impact_privacy_on
            )
            DrawableCompat.setTint(
                drawable!!, BaseUIUtil.getThemeColor(host.activity, R.attr.impact_fg_basic)
            )
            drawable.setBounds(
                0, 0, BaseUIUtil.dpToPx(IMPACT_PRIVACY_ICON_SIZE), BaseUIUtil.dpToPx(
                    IMPACT_PRIVACY_ICON_SIZE
                )
            )

            // The "{0}" placeholder is replaced by a single character that carries the icon.
            val description = AndroidResources.getString(R.string.IMPACT_PRIVACY_MODE_DESCRIPTIONS)!!
            // The index is taken before the replacement. Because "{0}" shrinks to a single
            // character at the same start, the index then points at that character. For example,
            // "Tap {0} to hide" gives index 4 and becomes "Tap . to hide", with the icon spanning
            // 4 to 5.
            val clampIdx = description.indexOf("{")
            val str = description.replace("{0}", ".")
            val span = SpannableString(str)
            span.setSpan(
                ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), clampIdx, clampIdx + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.summary = span
        }
    }

    companion object {
        private const val IMPACT_PRIVACY_ICON_SIZE = 13
    }
}
