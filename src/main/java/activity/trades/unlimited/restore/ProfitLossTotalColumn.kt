/*
 * Defines a table column with exactly the constructor arguments of ProfitLossColumn: Gravity.END,
 * the COLUMN_2 id and the P_AND_L_PLAIN header. It differs only in its ViewHolder. That holder's
 * updateValue casts each list item to UnlimitedTradesRow.DisclaimerFootnoteRow and forwards it to
 * bindRow.
 */
package activity.trades.unlimited.restore

import android.view.Gravity
import android.view.View
import java.util.Objects
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.tablemodel.ListItem

class ProfitLossTotalColumn(columnId: String, weight: Int) :
    Column(
        columnId,
        weight,
        Gravity.END,
        R.id.COLUMN_2,
        *arrayOf(AndroidResources.getString(R.string.P_AND_L_PLAIN))
    ) {

    init {
        actionId = R.layout.alrafen_row
    }

    override fun createCell(itemView: View): ColumnBase {
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : ColumnBase(itemView) {
        override fun updateValue(listItem: ListItem) {
            // The item is null-checked before the typed row bind.
            Objects.requireNonNull(listItem)
            // Items of any type other than DisclaimerFootnoteRow make this cast throw
            // ClassCastException.
            bindRow(listItem as UnlimitedTradesRow.DisclaimerFootnoteRow)
        }

        fun bindRow(row: UnlimitedTradesRow.DisclaimerFootnoteRow) {
        }
    }
}
