/*
 * Shows an option's bid price together with its bid size, the size written as "x" plus the number,
 * both in the theme's impact_blue color. OptionTextColumn builds and fills the cell. This class
 * only supplies the field ids, the two texts and the two colors, mirroring AskSizeColumn.
 */
package app.impact.options

import android.content.Context
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import text.CoreUtils

class BidSizeColumn(key: String?, id: Int) :
    OptionTextColumn(key, id, R.string.BID_BID_SIZE) {
    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.BID_PRICE, MarketDataField.BID_SIZE)
    }

    override fun formatValue(item: OrderTicket?): String {
        // Throws ClassCastException if the item is not a Record.
        return (item as Record).bidPrice()
    }

    override fun getCellText(record: OrderTicket): String {
        // For example, a bid size of "40" is shown as "x40".
        val bidSize = (record as Record).bidSize()
        // The "x" prefix is added only when CoreUtils.isNotBlank returns true, otherwise the text is
        // empty.
        return if (CoreUtils.isNotBlank(bidSize)) "x$bidSize" else ""
    }

    override fun getTextColor(
        item: OrderTicket,
        context: Context
    ): Int? {
        // The primary and secondary text resolve the same attribute, so both lines share one
        // color.
        return BaseUIUtil.getThemeColor(context, R.attr.impact_blue)
    }

    override fun getSecondaryTextColor(
        item: OrderTicket,
        context: Context
    ): Int? {
        return BaseUIUtil.getThemeColor(context, R.attr.impact_blue)
    }
}
