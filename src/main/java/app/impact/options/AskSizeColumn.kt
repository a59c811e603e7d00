/*
 * Shows an option's ask price together with its ask size, the size written as "x" plus the number,
 * both in the theme's impact_red color. OptionTextColumn builds and fills the cell. This class
 * only supplies the field ids, the two texts and the two colors.
 */
package app.impact.options

import android.content.Context
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import text.CoreUtils

class AskSizeColumn(key: String?, id: Int) :
    OptionTextColumn(key, id, R.string.ASK_ASK_SIZE) {
    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.ASK_PRICE, MarketDataField.ASK_SIZE)
    }

    override fun formatValue(item: OrderTicket?): String {
        // Throws ClassCastException if the item is not a Record.
        return (item as Record).askPrice()
    }

    override fun getCellText(record: OrderTicket): String {
        // For example, an ask size of "25" is shown as "x25".
        val askSize = (record as Record).askSize()
        // The "x" prefix is added only when CoreUtils.isNotBlank returns true, otherwise the text is
        // empty.
        return if (CoreUtils.isNotBlank(askSize)) "x$askSize" else ""
    }

    override fun getTextColor(
        item: OrderTicket,
        context: Context
    ): Int? {
        // The primary and secondary text resolve the same attribute, so both lines share one
        // color.
        return BaseUIUtil.getThemeColor(context, R.attr.impact_red)
    }

    override fun getSecondaryTextColor(
        item: OrderTicket,
        context: Context
    ): Int? {
        return BaseUIUtil.getThemeColor(context, R.attr.impact_red)
    }
}
