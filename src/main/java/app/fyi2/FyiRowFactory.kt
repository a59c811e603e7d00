/*
 * Supplies the FYI list row holders: each row view is wrapped in a FyiRowView, which shows the
 * row's date and time as title and subtitle and toggles its notes view from the row's open state.
 */
package app.fyi2

import android.view.View
import app.shared.fyi.BaseFyiListLogic
import app.shared.fyi.BaseFyiRowHolder
import app.shared.fyi.FyiSubscription
import app.shared.fyi.FyiTableRow

/**
 * Impact FYI list row factory
 *
 */
class FyiRowFactory(logic: BaseFyiListLogic) : BaseFyiRowHolder(logic) {

    override fun createViewHolder(view: View, subscription: FyiSubscription): BaseFyiRowHolder.FyiRowViewHolder {
        return FyiRowView(view, subscription)
    }

    class FyiRowView(view: View, subscription: FyiSubscription): BaseFyiRowHolder.FyiRowViewHolder(view, subscription) {

        init {
            // Runs with a null row so the notes view starts hidden before any row is bound.
            updateVisibility(null)
        }

        override fun updateVisibility(row: FyiTableRow?) {
            super.updateVisibility(row)

            // Notes show only for an opened row whose notification disclaimer is not yet accepted;
            // a null or closed row gives false.
            val showNote = if (row != null && row.rowState.isOpened) {
                val note = row.notification
                !note.isDisclaimerAccepted()
            } else false
            notesView.visibility = if (showNote) View.VISIBLE else View.GONE
        }

        override fun bindDetails(row: FyiTableRow) {
            super.bindDetails(row)
            titleView.text = row.dateText
            subtitleView.text = row.timeText
            descriptionView.stripUnderLines()
        }
    }
}
