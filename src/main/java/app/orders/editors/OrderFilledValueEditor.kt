/*
 * Writes an order's display size into the filled-value text view. The text is formatted by the
 * order rules, using the data source's contract type and side and the value's currency and cash
 * flag. Resetting goes through the same path with the data source's display adapter.
 */
package app.orders.editors

import android.widget.TextView
import dialog2.OrderEditorState
import orders.OrderDisplayModel
import orders.OrderRulesResponse
import sab.gt.app.R
import app.shared.activity.orders.OrderViewBuilder

class OrderFilledValueEditor(editor: OrderEditorState?, context1: OrderViewBuilder?) : BaseOrderEditor(editor, context1) {
    public override fun applyOrderValue(value: OrderDisplayModel?) {
        // Any other kind of value is ignored and leaves the text as it was.
        if (value is OrderDisplayModel.OrderDisplayAdapter) {
            val v = getBinder()?.refresh()
            val textView = v?.findViewById<TextView>(R.id.order_filled_value)

            val p = getDataSource()
            val r = getRules()
            val n = value.displaySize as? Number

            if (textView != null) {
                // A missing or non-numeric displaySize is formatted as 0.0.
                val size = n?.toDouble() ?: 0.0
                val priceDisplayText = r.getPriceDisplayText()
                val text = OrderRulesResponse.formatAmount(size, false, priceDisplayText, p.getContractType(), value.currency, value.isInCash(), p.side(), true, r.getPriceFormat())
                textView.text = text
            }
        }
    }

    /**
     * Resetting goes back to the data source's order display through applyOrderValue rather than
     * clearing the text directly.
     */
    override fun reset() {
        applyOrderValue(getDataSource().getDisplayAdapter())
    }
}
