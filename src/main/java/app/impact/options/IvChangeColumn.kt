package app.impact.options

import android.content.Context
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.util.BaseUIUtil

internal class IvChangeColumn(label: String, weight: Int) : OptionTextColumn(label, weight, R.string.IV_IV_CHG) {

    override val fieldIds: Array<Int>
        get() = arrayOf<Int>(MarketDataField.IMPLIED_VOLATILITY, MarketDataField.IV_CHANGE)

    override fun formatValue(data: OrderTicket?): String {
        return (data as Record).impliedVolatility
    }

    override fun cellText(record: OrderTicket): String {
        return (record as Record).ivChange
    }

    override fun textColor(record: OrderTicket, context: Context): Int? {
        return BaseUIUtil.getValueTextColorRes(cellText(record), context)
    }

    override fun secondaryTextColor(record: OrderTicket, context: Context): Nothing? {
        return null
    }
}
