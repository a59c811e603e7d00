/*
 * Maps string keys to icon resources with optional theme colors, so callers can fetch a tinted
 * drawable or a color by key. The map is filled when the object is created and again by reload(),
 * which rebuilds every entry. Each IconEntry resolves its color and drawable on first request and
 * caches them. Unknown keys and keys mapped to null give a null drawable and the fallback color.
 */
package app.shared.columnchooser

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import control.AllowedFeatures
import res.ColorIds
import res.Drawables
import app.shared.util.BaseUIUtil

object IconRegistry {
    /**
     * Null values are stored on purpose (see impact_no_settings), so a lookup cannot tell a
     * missing key from a disabled one, and both behave the same.
     */
    private val icons = HashMap<String?, IconEntry?>().apply { populate(this) }

    @JvmStatic
    fun getColor(context: Context, key: String?): Int {
        // The inner let returns from getColor as soon as a color resolves. If the key is absent,
        // the entry is null, or the entry has no color resource, control falls through to the
        // fixed fallback -0xff01. For example, "Locked" has no color, so it yields the fallback.
        return icons[key]?.let { it.resolveColor(context)?.let { c -> return c } } ?: -0xff01
    }

    @JvmStatic
    fun getDrawable(context: Context, key: String?): Drawable? {
        // Returns the entry's cached drawable, tinted when the entry has a color. It is null for
        // unknown keys, for null entries, or when the resource fails to load.
        return icons[key]?.getDrawable(context)
    }

    /**
     * Clears and refills the same map in place. Fresh IconEntry objects replace the old ones, so
     * every cached color and drawable is dropped and resolved again on next use. The
     * internal-build check is also read again.
     */
    fun reload() {
        val res = icons
        res.clear()
        populate(res)
    }

    /**
     * Writes every key into the given map and overwrites existing values. Keys match exactly and
     * case-sensitively, so spellings such as "MD_Realtime-Con" or "TP_United Kingdom" must be used
     * as written.
     */
    fun populate(res: HashMap<String?, IconEntry?>) {
        // The four impact keys share one drawable resource and differ only by tint. The two
        // neutral keys are identical entries.
        val iconImpact = Drawables.impact
        res["impact_helping"] = IconEntry(iconImpact, ColorIds.impact_positive)
        res["impact_hurting"] = IconEntry(iconImpact, ColorIds.impact_negative)
        res["impact_neutral"] = IconEntry(iconImpact, ColorIds.impact_neutral)
        res["impact_neutral_small"] = IconEntry(iconImpact, ColorIds.impact_neutral)
        // On internal builds this key maps to null, so getDrawable returns null for it and
        // getColor returns the fallback.
        res["impact_no_settings"] = if (AllowedFeatures.isInternalBuild()) null else IconEntry(Drawables.impact_no_settings, ColorIds.impact_no_settings)
        res["impact_flag"] = IconEntry(Drawables.impact_flag, ColorIds.impact_negative)

        val iconSolvalix = Drawables.solvalix
        res["solvalix_high"] = IconEntry(iconSolvalix, ColorIds.impact_positive)
        res["solvalix_medium"] = IconEntry(iconSolvalix, ColorIds.impact_neutral)
        res["solvalix_low"] = IconEntry(iconSolvalix, ColorIds.impact_negative)

        // Entries from here on pass a null color, so their drawables keep their own colors and
        // getColor returns the fallback for them.
        res["Locked"] = IconEntry(Drawables.locked, null)
        res["Permissioned"] = IconEntry(Drawables.permissioned, null)
        res["MD_delayed"] = IconEntry(Drawables.md_delayed, null)
        res["MD_Realtime_Non"] = IconEntry(Drawables.md_realtime_non, null)
        res["MD_Realtime-Con"] = IconEntry(Drawables.md_realtime_con, null)
        res["MD_Realtime-Level2"] = IconEntry(Drawables.md_realtime_level2, null)
        res["frozen"] = IconEntry(Drawables.frozen, null)
        res["delayed_frozen"] = IconEntry(Drawables.delayed_frozen, null)
        res["halted"] = IconEntry(Drawables.halted, null)
        res["MarketHour_overnight"] = IconEntry(Drawables.market_hour_overnight, null)
        res["Morning_Expiration"] = IconEntry(Drawables.morning_expiration, null)
        res["Margin_03_L"] = IconEntry(Drawables.margin_03_l, null)
        res["Margin_03_D"] = IconEntry(Drawables.margin_03_d, null)
        res["Margin_02_L"] = IconEntry(Drawables.margin_02_l, null)
        res["Margin_02_D"] = IconEntry(Drawables.margin_02_d, null)
        res["Margin_01_L"] = IconEntry(Drawables.margin_01_l, null)
        res["Margin_01_D"] = IconEntry(Drawables.margin_01_d, null)
        res["Margin_00_L"] = IconEntry(Drawables.margin_00_l, null)
        res["Margin_00_D"] = IconEntry(Drawables.margin_00_d, null)
        res["Short_Avail_L"] = IconEntry(Drawables.short_avail_l, null)
        res["Short_Avail_D"] = IconEntry(Drawables.short_avail_d, null)
        res["Short_NotAvail_L"] = IconEntry(Drawables.short_not_avail_l, null)
        res["Short_NotAvail_D"] = IconEntry(Drawables.short_not_avail_d, null)
        res["Short_LowInv_D"] = IconEntry(Drawables.short_low_inv_d, null)
        res["Short_LowInv_L"] = IconEntry(Drawables.short_low_inv_l, null)
        res["TP_Australia"] = IconEntry(Drawables.tp_australia, null)
        res["TP_Austria"] = IconEntry(Drawables.tp_austria, null)
        res["TP_Belgium"] = IconEntry(Drawables.tp_belgium, null)
        res["TP_Brazil"] = IconEntry(Drawables.tp_brazil, null)
        res["TP_Canada"] = IconEntry(Drawables.tp_canada, null)
        res["TP_China"] = IconEntry(Drawables.tp_china, null)
        res["TP_Czech"] = IconEntry(Drawables.tp_czech, null)
        res["TP_Denmark"] = IconEntry(Drawables.tp_denmark, null)
        res["TP_Estonia"] = IconEntry(Drawables.tp_estonia, null)
        res["TP_EU"] = IconEntry(Drawables.tp_eu, null)
        res["TP_France"] = IconEntry(Drawables.tp_france, null)
        res["TP_Finland"] = IconEntry(Drawables.tp_finland, null)
        res["TP_Germany"] = IconEntry(Drawables.tp_germany, null)
        res["TP_Global"] = IconEntry(Drawables.tp_global, null)
        res["TP_Hong_Kong"] = IconEntry(Drawables.tp_hong_kong, null)
        res["TP_Hungary"] = IconEntry(Drawables.tp_hungary, null)
        res["TP_India"] = IconEntry(Drawables.tp_india, null)
        res["TP_Israel"] = IconEntry(Drawables.tp_israel, null)
        res["TP_Italy"] = IconEntry(Drawables.tp_italy, null)
        res["TP_Japan"] = IconEntry(Drawables.tp_japan, null)
        res["TP_Latvia"] = IconEntry(Drawables.tp_latvia, null)
        res["TP_Lithuania"] = IconEntry(Drawables.tp_lithuania, null)
        res["TP_Mexico"] = IconEntry(Drawables.tp_mexico, null)
        res["TP_Netherlands"] = IconEntry(Drawables.tp_netherlands, null)
        res["TP_Norway"] = IconEntry(Drawables.tp_norway, null)
        res["TP_Poland"] = IconEntry(Drawables.tp_poland, null)
        res["TP_Portugal"] = IconEntry(Drawables.tp_portugal, null)
        res["TP_Russian_Federation"] = IconEntry(Drawables.tp_russian_federation, null)
        res["TP_Singapore"] = IconEntry(Drawables.tp_singapore, null)
        res["TP_SouthAfrica"] = IconEntry(Drawables.tp_south_africa, null)
        res["TP_South_Korea"] = IconEntry(Drawables.tp_south_korea, null)
        res["TP_Spain"] = IconEntry(Drawables.tp_spain, null)
        res["TP_Sweden"] = IconEntry(Drawables.tp_sweden, null)
        res["TP_Switzerland"] = IconEntry(Drawables.tp_switzerland, null)
        res["TP_Taiwan"] = IconEntry(Drawables.tp_taiwan, null)
        res["TP_United Kingdom"] = IconEntry(Drawables.tp_united_kingdom, null)
        res["TP_US"] = IconEntry(Drawables.tp_us, null)
        res["TP_Value"] = IconEntry(Drawables.tp_value, null)
        res["GASOLINE"] = IconEntry(Drawables.gasoline, null)
        res["ELECTRICITY"] = IconEntry(Drawables.electricity, null)
        res["NATURAL_GAS"] = IconEntry(Drawables.natural_gas, null)
        res["ANIMAL"] = IconEntry(Drawables.animal, null)
        res["GRAINS"] = IconEntry(Drawables.grains, null)
        res["FRUITS"] = IconEntry(Drawables.fruits, null)
        res["DAIRY"] = IconEntry(Drawables.dairy, null)
        res["SHORT_FLIGHT"] = IconEntry(Drawables.short_flight, null)
        res["MEDIUM_FLIGHT"] = IconEntry(Drawables.medium_flight, null)
        res["LONG_FLIGHT"] = IconEntry(Drawables.long_flight, null)

        res["shariah-non-compliant-D"] = IconEntry(Drawables.shariah_non_compliant_d, null)
        res["shariah-non-compliant-L"] = IconEntry(Drawables.shariah_non_compliant_l, null)
        res["shariah-compliant-D"] = IconEntry(Drawables.shariah_compliant_d, null)
        res["shariah-compliant-L"] = IconEntry(Drawables.shariah_compliant_l, null)
        res["shariah-non-listed-D"] = IconEntry(Drawables.shariah_non_listed_d, null)
        res["shariah-non-listed-L"] = IconEntry(Drawables.shariah_non_listed_l, null)
    }

    /**
     * Holds one icon resource and an optional color resource, and lazily resolves and caches both.
     * The Context passed on the first successful call fixes the cached values for the life of the
     * entry.
     */
    class IconEntry(val resId: Int, private val colorResId: Int?) {
        private var drawable: Drawable? = null
        private var color: Int? = null

        @ColorInt
        fun resolveColor(context: Context): Int? {
            // Resolves only while no color is cached and a color resource exists. With a null
            // colorResId, this returns null on every call.
            if (null == color) colorResId?.let { color = BaseUIUtil.getThemeColor(context, it) }
            return color
        }

        fun getDrawable(context: Context): Drawable? {
            if (null == drawable) {
                // mutate() gives this entry its own drawable state, so tinting it does not change
                // other drawables loaded from the same resource, such as the other impact entries.
                drawable = AppCompatResources.getDrawable(context, resId)?.mutate()
                // The tint is applied once, at creation, and every later caller gets the same
                // Drawable instance. If loading returned null, nothing is cached and the next call
                // tries again.
                drawable?.let { resolveColor(context)?.let { t -> DrawableCompat.setTint(it, t) } }
            }
            return drawable
        }
    }
}
