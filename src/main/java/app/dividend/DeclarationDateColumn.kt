/*
 * Defines a table column for dividend rows. Its cell holder reads a DividendAdjustment's
 * declaration date, the header is bound with the column's text and gravity, and createCell wraps
 * each row view in that holder.
 */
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

class DeclarationDateColumn : Column(
    "idh.dd",
    34,
    Gravity.START,
    R.id.COLUMN_0,
    *arrayOf<String>(AndroidResources.getString(R.string.DECLARATION_DATE))
) {
    class DeclarationDateCell(rootView: View) : TextRowHolder(rootView, R.id.TEXT) {
        override fun getValue(e: ListItem?): String? {
            // Null rows and rows of any other ListItem type yield null, so this column stays empty
            // for them.
            return if (e is DividendAdjustment) e.declarationDate else null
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
        return DeclarationDateCell(view)
    }
}
