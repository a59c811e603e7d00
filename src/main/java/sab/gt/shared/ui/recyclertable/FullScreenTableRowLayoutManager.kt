package sab.gt.shared.ui.recyclertable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shared.util.BaseUIUtil
import ui.scrolling.HorizontalScrollable
import ui.scrolling.LayoutMetrics
import ui.scrolling.OffsetListSource
import ui.scrolling.RecyclerTableFragmentLogic

/**
 * Layout manager of a full-screen row of a recycler table: its items are laid out across the row
 * (a match_parent item takes the whole row width) and stay in place, while a horizontal swipe on
 * the row scrolls the table's columns as it does on a regular row (TableRowLayoutManager).
 */
class FullScreenTableRowLayoutManager(
    recyclerTableFragmentLogic: RecyclerTableFragmentLogic,
    context: Context
) : LinearLayoutManager(context, HORIZONTAL, false) {

    private val rtl: Boolean = BaseUIUtil.isRtlLayout()

    private val offsetProvider: HorizontalScrollable = recyclerTableFragmentLogic.horizontalScrollable
    private val windowProvider: LayoutMetrics = recyclerTableFragmentLogic.layoutMetrics
    private val widthProvider: OffsetListSource = recyclerTableFragmentLogic.offsetListSource

    override fun canScrollHorizontally(): Boolean {
        return true
    }

    /** The table moves; this row's own children are not shifted. */
    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return TableScrollHelper.computeHorizontalScroll(
            childCount,
            dx,
            rtl,
            width,
            offsetProvider,
            widthProvider,
            windowProvider
        )
    }
}
