package app.dividend

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.TextRowHolder
import app.tablemodel.ListItem

/**
 * Text column that shows the amount (with its currency when known) of DividendAdjustment rows;
 * other rows get null.
 */
class DividendAmountColumn : Column(
    "idh.am",
    33,
    Gravity.END,
    R.id.COLUMN_2,
    *arrayOf<String>(AndroidResources.getString(R.string.AMOUNT))
) {
    class DividendAmountCell(rootView: View) : TextRowHolder(rootView, R.id.TEXT) {
        override fun getValue(e: ListItem?): String? {
            if (e !is DividendAdjustment) return null
            val amount = e.amount ?: return null
            val currency = e.currency
            return if (currency.isNullOrEmpty()) amount else "$amount $currency"
        }
    }

    init {
        actionId = R.layout.impact_dividend_declaration_date_cell
        setDefaultIndex(R.layout.impact_dividend_symbol_header_cell)
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.setText(headerText)
            view.gravity = gravity
        }
    }

    override fun createCell(view: View): ColumnBase {
        return DividendAmountCell(view)
    }
}
