/*
 * Defines a table column with the same Gravity.START, COLUMN_0 id and TRADE header as TradeColumn.
 * The two differ only in the ViewHolder. This one's updateValue casts each list item to
 * UnlimitedTradesRow.DisclaimerFootnoteRow instead of TradeGroupRow before calling bindRow.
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

class TradeSplitColumn(columnId: String, weight: Int) :
    Column(
        columnId,
        weight,
        Gravity.START,
        R.id.COLUMN_0,
        *arrayOf(AndroidResources.getString(R.string.TRADE))
    ) {

    init {
        // Assigned in init, so the row layout is set only after the Column constructor has
        // finished.
        actionId = R.layout.alrafen_row
    }

    override fun createCell(itemView: View): ColumnBase {
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : ColumnBase(itemView) {
        override fun updateValue(listItem: ListItem) {
            // The item is null-checked before the typed row bind.
            Objects.requireNonNull(listItem)
            // Any ListItem that is not a DisclaimerFootnoteRow throws ClassCastException at this
            // cast.
            bindRow(listItem as UnlimitedTradesRow.DisclaimerFootnoteRow)
        }

        fun bindRow(row: UnlimitedTradesRow.DisclaimerFootnoteRow) {
        }
    }
}
