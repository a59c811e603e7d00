/*
 * Shows a left-aligned status line per row: the record's impact description, else its status, or
 * hides the line when neither is present. The cell turns the symbol setters into no-ops, so only
 * its text view changes, and selected rows are blanked before the parent's update can run.
 */
package app.contract4

import android.view.View
import control.Record
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.LeftAlignedColumn
import app.shared.ui.table.TextColumn
import app.tablemodel.ListItem
import app.tablemodel.LoginListItem
import text.CoreUtils

class QuoteTextColumn : LeftAlignedColumn() {
    override fun createCell(view: View?): ColumnBase  = QuoteTextCell(view)


    class QuoteTextCell(view: View?) : TextColumn.TextCell(view) {

        override fun updateValue(row: ListItem) {
            // Selected rows are made INVISIBLE rather than GONE, so the view keeps its space, and
            // are cut to one line with empty text.
            if (row.isSelected()) {
                textView.visibility = View.INVISIBLE
                textView.maxLines = 1
                textView.text = ""
            } else super.updateValue(row)
        }
        // Both symbol setters do nothing, so symbol text and color handed to this cell are
        // dropped.
        override fun setSymbolText(billData: CharSequence?) {}

        override fun setSymbolColor(billColor: Int) {}

        override fun bindText(quotesRow: LoginListItem) {
            val textView = textView
            val quoteRef = quotesRow.record()
            val message =
                if (quoteRef is Record)
                    when {
                        // The impact description takes priority over the status; a value is picked
                        // only when CoreUtils.isNotBlank returns true for it.
                        CoreUtils.isNotBlank(quoteRef.getImpactDescription()) -> quoteRef.getImpactDescription()
                        CoreUtils.isNotBlank(quoteRef.getStatus()) -> quoteRef.getStatus()
                        else -> null
                    } else null

            if (CoreUtils.isNotBlank(message)) {
                textView.visibility = View.VISIBLE
                // Direction is forced left-to-right while alignment follows the view's start edge.
                textView.textDirection = View.TEXT_DIRECTION_LTR
                textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                textView.text = message
            } else {
                textView.text = ""
                textView.visibility = View.GONE
            }
        }
    }
}
