package app.dividend

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import res.StringIds2
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.TextRowHolder
import app.tablemodel.ListItem

/**
 * Text column that shows the ex-dividend date of DividendAdjustment rows; other rows get null.
 */
class DividendDateColumn : Column(
    "idh.ed",
    33,
    Gravity.START,
    R.id.COLUMN_1,
    *arrayOf<String>(AndroidResources.getString(StringIds2.dividendDateHeader))
) {
    class DividendDateCell(rootView: View) : TextRowHolder(rootView, R.id.TEXT) {
        override fun getValue(e: ListItem?): String? {
            return if (e is DividendAdjustment) e.getExDate() else null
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
        return DividendDateCell(view)
    }
}
