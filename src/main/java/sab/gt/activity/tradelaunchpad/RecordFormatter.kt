/*
 * Turns record fields into quote row text for the adapter: a signed change, a status or change
 * label, and a pip-styled last price.
 */
package sab.gt.activity.tradelaunchpad

import app.compat.AndroidResources
import control.Record
import res.StringIds2
import app.shared.util.BaseUIUtil
import text.CoreUtils

object RecordFormatter {
    /**
     * Adds a plus sign to an unsigned, meaningful change, for example 1.25 becomes +1.25. Values
     * such as -0.5, or values that are not meaningful, are returned unchanged.
     */
    @JvmStatic
    fun formatChange(record: Record): String? {
        var change = record.change()
        if (CoreUtils.isMeaningful(change)) {
            if (!change!!.startsWith("-") &&
                !change.startsWith("+")) {
                change = "+$change"
            }
        }
        return change
    }

    /**
     * Status code 5 shows the capitalized status string instead of the change.
     */
    @JvmStatic
    fun getChangeLabel(record: Record): String? {
        val orderStatusCode = BaseUIUtil.getOrderStatusCode(record, record.exchange(), false)
        var label: String? = ""
        if (orderStatusCode == 5) {
            label =
                AndroidResources.getString(StringIds2.statusLabel)
            label = label.capitalize()
        } else {
            label = formatChange(record)
        }
        return label
    }

    /**
     * A null last price gives an empty string; otherwise the price is formatted and styled at the
     * record's precision.
     */
    @JvmStatic
    fun getPriceWithPips(record: Record): CharSequence {
        return record.lastPrice()?.let {
            BaseUIUtil.createPipsPrice(
                BaseUIUtil.formatStatusText(record.precision(), it),
                record.precision())
        }?:""
    }
}
