/*
 * Builds the label and value pair for one order summary row. A non-empty detail other than "-" is
 * shown with the record's currency, and its label depends on its sign; otherwise the formatted
 * normal or alternate value is shown.
 */
package app.shared.activity.orders

import app.compat.AndroidResources
import control.Record
import res.StringIds2
import text.CoreUtils

class OrderSummaryRow(
    var altMode: Boolean,
    var normalValue: String? = "",
    var altValue: String? = "",
    var detail: String? = null,
    var enabled: Boolean? = false
) {
    constructor(altMode: Boolean) : this(altMode, "")

    fun getValue() = if (altMode) altValue else normalValue

    private val placeholder = AndroidResources.getString(StringIds2.Qh)

    fun buildRow(record: Record): Pair<String, String> {
        // This local copy shadows the property, so appending the currency never changes the stored
        // detail.
        var detail = detail
        var label = AndroidResources.getString(if (altMode) StringIds2.o1 else StringIds2.n2)
        val value = if (CoreUtils.isEmpty(detail) || CoreUtils.stringsEqual(detail, "-")) {
            OrderUtils.formatNumberOrDefault(getValue(), placeholder)
        } else {
            // For example, a detail of "-5" picks label k1 and yields "-5" followed by a space and
            // the currency.
            label = AndroidResources.getString(if(detail?.startsWith("-") == true) StringIds2.k1 else StringIds2.m1)
            detail += " " + record.currency()
            detail
        }
        return Pair(label, value.orEmpty())
    }
}
