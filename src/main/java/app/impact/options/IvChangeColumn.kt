/*
 * Options column that shows implied volatility as the primary value and its change as the
 * secondary text, both read from the Record behind the ticket. Only the change gets a computed
 * color. OptionTextHolder applies getTextColor to the secondary view, and returning null here
 * leaves the volatility text in the holder's accent color.
 */
package app.impact.options

import android.content.Context
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.util.BaseUIUtil

internal class IvChangeColumn(label: String, weight: Int) : OptionTextColumn(label, weight, R.string.IV_IV_CHG) {

    override fun getFieldIds(): Array<Int> = arrayOf<Int>(MarketDataField.IMPLIED_VOLATILITY, MarketDataField.IV_CHANGE)

    override fun formatValue(data: OrderTicket?): String {
        // Requires the ticket to be a Record; the same cast is done in getCellText.
        return (data as Record).impliedVolatility
    }

    override fun getCellText(record: OrderTicket): String {
        return (record as Record).ivChange
    }

    override fun getTextColor(record: OrderTicket, context: Context): Int? {
        return BaseUIUtil.getValueTextColorRes(getCellText(record), context)
    }

    override fun getSecondaryTextColor(record: OrderTicket, context: Context): Nothing? {
        return null
    }
}
