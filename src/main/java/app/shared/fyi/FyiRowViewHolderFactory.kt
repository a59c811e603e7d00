package app.shared.fyi

import android.view.View
import app.shared.util.BaseUIUtil
import res.ViewIds

class FyiRowViewHolderFactory(logic: BaseFyiListLogic) : BaseFyiRowHolder(logic) {
    override fun createViewHolder(view: View, subscription: FyiSubscription): BaseFyiRowHolder.FyiRowViewHolder {
        return FyiRowHolder(view, subscription)
    }

    class FyiRowHolder(view: View, subscription: FyiSubscription) : BaseFyiRowHolder.FyiRowViewHolder(view, subscription) {
        @JvmField
        val detailView: View = view.findViewById(ViewIds.fyiRowDetail)

        init {
            // Starts with no row, so isOpened is false and the subtitle is hidden until a row is
            // bound.
            updateVisibility(null)
        }

        override fun updateVisibility(row: FyiTableRow?) {
            super.updateVisibility(row)

            val isOpened = row?.rowState?.isOpened ?: false
            // Only read when isOpened is true, which means row is not null at this point.
            val hasDetails = isOpened && !row!!.notification.isActionable()

            // The subtitle shows only for an opened, actionable row whose date is not today.
            subtitleView.visibility = when(isOpened && !hasDetails && !row!!.isSameDay()) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }

        override fun bindActions(row: FyiTableRow) {
            super.bindActions(row)
            if (row.notification.isActionable()) notesView.setOnClickListener(createRowClickListener(row))
        }

        override fun bindSummary(row: FyiTableRow?) {
            super.bindSummary(row)
            // The summary state always hides the detail view, and bindDetails reveals it again for
            // opened rows.
            BaseUIUtil.setInvisibleOrVisible(detailView, false)
        }

        override fun bindDetails(row: FyiTableRow) {
            super.bindDetails(row)
            val state = row.rowState

            // For same-day rows the title shows the time and the subtitle stays empty. For older
            // rows it shows the date, and the time moves to the subtitle once the row is opened.
            titleView.text = if (row.isSameDay()) row.getTimeText() else row.getDateText()
            subtitleView.text = if (row.isSameDay() || !state.isOpened) "" else  row.getTimeText()

            BaseUIUtil.setInvisibleOrVisible(detailView, state.isOpened)
        }
    }
}
