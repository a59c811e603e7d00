/*
 * Shows an option's volume together with its open interest, from the two market data fields it
 * lists. Unlike the ask and bid size columns, both text colors are null.
 */
package app.impact.options

import android.content.Context
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R

class VolumeOpenInterestColumn(key: String?, id: Int) :
    OptionTextColumn(key, id, R.string.VOL_OP_INT) {
    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.VOLUME, MarketDataField.OPEN_INTEREST)
    }

    override fun formatValue(item: OrderTicket?): String {
        // Throws ClassCastException if the item is not a Record.
        return (item as Record).volume()
    }

    override fun getCellText(record: OrderTicket): String {
        // Unlike the size columns, no "x" prefix is added.
        return (record as Record).openInterest()
    }

    override fun getTextColor(
        item: OrderTicket,
        context: Context
    ): Int? {
        // Both color methods return null for every item.
        return null
    }

    override fun getSecondaryTextColor(
        item: OrderTicket,
        context: Context
    ): Int? {
        return null
    }
}
