/*
 * Builds the text and styling shown for a recurring investment. describe and summary pick a string
 * template by purchase method and fill it with either a cash amount, formatted as a full price in
 * the investment's currency, or the raw share amount, plus a symbol or a frequency name. The
 * styling helpers map one enabled flag to a background drawable, a theme text color and an icon,
 * and bindStatus applies all three to optional views. When the symbol arrives as a
 * SpannableStringBuilder, describe reinserts it so that its styling survives formatting.
 */
package utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import control.PriceRule
import res.ColorIds
import res.Drawables
import res.StringIds
import app.shared.activity.orders.OrderUtils
import app.shared.recurringinvestment.RecurringInvFrequency
import app.shared.recurringinvestment.RecurringInvPurchaseMethod
import app.shared.recurringinvestment.RecurringInvestment
import app.shared.util.BaseUIUtil

/**
 * Utility fn's for recurring investment view coloring and description strings.
 */
object RecurringInvViewHelper {

    @JvmStatic
    fun describe(recInv: RecurringInvestment, symbolExchange: CharSequence): CharSequence {
        // Only CASH and SHARES have templates; any other purchase method gives an empty
        // description.
        var description: CharSequence = when (recInv.getPurchaseMethod()) {
            RecurringInvPurchaseMethod.CASH -> {
                AndroidResources.getFormattedString(
                    StringIds.recurring_inv_cash_description,
                    OrderUtils.formatPriceFull(
                        recInv.getAmount(),
                        PriceRule.createDefault(),
                        recInv.getCurrency(),
                        true
                    ),
                    symbolExchange
                )
            }

            RecurringInvPurchaseMethod.SHARES -> AndroidResources.getFormattedString(
                StringIds.recurring_inv_shares_description,
                recInv.getAmount(),
                symbolExchange
            )
            else -> ""
        }
        // Formatting flattens the symbol to plain text, so a styled symbol is written back over
        // the place where its text first occurs.
        if (symbolExchange is SpannableStringBuilder) {
            description = adjustSpan(description, symbolExchange)
        }
        return description
    }

    /**
     * Unlike describe, this returns a plain String, so no styling is kept; a null frequency leaves
     * the name slot empty.
     */
    @JvmStatic
    fun summary(recInv: RecurringInvestment): String {
        val freqName = frequencyName(recInv.getFrequency())
        return when (recInv.getPurchaseMethod()) {
            RecurringInvPurchaseMethod.CASH -> AndroidResources.getFormattedString(
                StringIds.recurring_inv_cash_summary,
                OrderUtils.formatPriceFull(
                    recInv.getAmount(),
                    PriceRule.createDefault(),
                    recInv.getCurrency(),
                    true
                ),
                freqName
            )

            RecurringInvPurchaseMethod.SHARES -> AndroidResources.getFormattedString(
                StringIds.recurring_inv_shares_summary,
                recInv.getAmount(),
                freqName
            )

            else -> ""
        }
    }

    @JvmStatic
    fun frequencyName(frequency: RecurringInvFrequency?): String {
        // A null frequency yields an empty name rather than null, so callers can pass it straight
        // into string formatting.
        return frequency?.displayName() ?: ""
    }

    @JvmStatic
    fun backgroundFor(enabled: Boolean): Int {
        return if (enabled) Drawables.recurring_inv_enabled_bg else Drawables.recurring_inv_disabled_bg
    }

    @JvmStatic
    fun textColorFor(context: Context?, enabled: Boolean): Int {
        val colorId = if (enabled) ColorIds.recurring_inv_enabled_text else ColorIds.recurring_inv_disabled_text
        // The chosen color id is resolved through BaseUIUtil against the given context, which may
        // be null.
        return BaseUIUtil.getThemeColor(context, colorId)
    }

    @JvmStatic
    fun bindStatus(statusText: TextView?, icon: ImageView?, enabled: Boolean) {
        // Each view is optional: a null text view is skipped while the icon is still updated, and
        // the reverse.
        if (statusText != null) {
            statusText.text = AndroidResources.getString(if (enabled) StringIds.recurring_inv_enabled else StringIds.recurring_inv_disabled)
            statusText.setBackgroundResource(backgroundFor(enabled))
            statusText.setTextColor(textColorFor(statusText.context, enabled))
        }
        icon?.setImageResource(if (enabled) Drawables.recurring_inv_enabled_icon else Drawables.recurring_inv_disabled_icon)
    }

    /**
     * Only the first match is replaced, and the text stays the same. Example: for description "Buy
     * 10 of XYZ" and span text "XYZ", the start is 10 and the end is 13, so range 10..13 is
     * replaced by the styled copy.
     */
    private fun adjustSpan(description: CharSequence, spanText: CharSequence): SpannableStringBuilder {
        val sb = SpannableStringBuilder(description)
        val spanStart = description.indexOf(spanText.toString())
        // The styled symbol can only be put back where its text occurs
        if (spanStart < 0) return sb
        val spanEnd = spanStart + spanText.length
        sb.replace(spanStart, spanEnd, spanText)
        return sb
    }
}
