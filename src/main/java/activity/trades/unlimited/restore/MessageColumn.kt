/*
 * Defines a table column through the Column constructor that takes three numbers and header
 * strings, here a single empty header. createCell returns a MessageViewHolder, which looks up its
 * message TextView once when it is built. It then casts each list item to
 * UnlimitedTradesRow.DateHeaderRow before calling bindRow.
 */
package activity.trades.unlimited.restore

import android.view.View
import android.widget.TextView
import java.util.Objects
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.tablemodel.ListItem

class MessageColumn : Column(100, 3, -1, *arrayOf("")) {

    init {
        actionId = R.layout.alrafen_row
    }

    override fun createCell(itemView: View): ColumnBase {
        return MessageViewHolder(itemView)
    }

    class MessageViewHolder(itemView: View) : ColumnBase(itemView) {
        /**
         * The item view must contain a tvMessage view, since a null lookup result fails assignment
         * to this non-null TextView property.
         */
        val messageView: TextView = itemView.findViewById(R.id.tvMessage)

        override fun updateValue(listItem: ListItem) {
            // The item is null-checked before any row binding.
            Objects.requireNonNull(listItem)
            bindRow(listItem as UnlimitedTradesRow.DateHeaderRow)
        }

        fun bindRow(row: UnlimitedTradesRow.DateHeaderRow) {
        }
    }
}
