/*
 * Lays out one table row horizontally. Cell widths come from OffsetListSource, and the range of
 * columns comes from LayoutMetrics getWidth through getCount. Each pass scraps every child and
 * rebuilds the whole row, with an optional sticky first column pinned at the start edge.
 * Horizontal scrolling is handed to TableScrollHelper, which updates the shared offset, and
 * relayout re-runs the fill with the recycler saved from the last pass.
 */
package sab.gt.shared.ui.recyclertable

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.LayoutManager
import androidx.recyclerview.widget.RecyclerView.LayoutParams
import androidx.recyclerview.widget.RecyclerView.Recycler
import app.shared.util.BaseUIUtil
import ui.scrolling.HorizontalScrollable
import ui.scrolling.LayoutMetrics
import ui.scrolling.OffsetListSource
import ui.scrolling.RecyclerTableFragmentLogic

class TableRowLayoutManager(
    recyclerTableFragmentLogic: RecyclerTableFragmentLogic,
    val stickyFirstColumn: Boolean
) : LayoutManager() {

    private val rtl: Boolean = BaseUIUtil.isRtlLayout()

    /**
     * Set on every fill, so relayout before the first layout pass throws.
     */
    private lateinit var savedRecycler: Recycler

    private val offsetProvider: HorizontalScrollable = recyclerTableFragmentLogic.horizontalScrollable
    private val windowProvider: LayoutMetrics = recyclerTableFragmentLogic.layoutMetrics
    private val widthProvider: OffsetListSource = recyclerTableFragmentLogic.offsetListSource

    private fun fillRows(recycler: Recycler) {
        // save for later
        savedRecycler = recycler

        // skip layout while the item count doesn't match the width provider's count
        if (itemCount != widthProvider.getVisibleCount()) return

        detachAndScrapAttachedViews(recycler)
        var usedWidth = 0
        val start = windowProvider.getWidth()
        val end = windowProvider.getCount()
        // The range is inclusive. Widths accumulate from start, so with widths 100, 80, 120 and
        // columns 0..2 the left edges are 0, 100 and 180. A sticky column 0 is skipped here, but
        // its width still counts, so column 1 still starts at 100.
        for (i in start..end) {
            val childWidth = widthProvider.getItemOffset(i)
            if (!stickyFirstColumn || i != 0) {
                layoutChild(i, recycler, usedWidth, childWidth, true)
            }
            usedWidth += childWidth
        }
        // The sticky column is added after the others, so it is the last child and is drawn over
        // them with no shift.
        if (stickyFirstColumn) {
            layoutChild(0, recycler, 0, widthProvider.getItemOffset(0), false)
        }

        // done with layout, return unused items back to the pool
        for (viewHolder in recycler.scrapList.toList()) {
            recycler.recycleView(viewHolder.itemView)
        }
    }

    private fun layoutChild(index: Int, recycler: Recycler, usedWidth: Int, childWidth: Int, isSlate: Boolean) {
        val child = recycler.getViewForPosition(index)

        // Scrolling cells shift by windowProvider.getHeight(), negated in RTL. With a shift of 50,
        // usedWidth 100 and childWidth 80, LTR gives l=150, r=230. RTL with width 400 gives l=170,
        // r=250.
        val shift = if (isSlate) (if (rtl) -1 else 1) * windowProvider.getHeight() else 0
        val l = (if (rtl) width - (usedWidth + childWidth) else usedWidth) + shift
        val r = if (rtl) width - usedWidth + shift else usedWidth + childWidth + shift
        val h = height

        // Place this child
        addView(child)
        val lp = child.layoutParams
        // Only a change in width or height triggers a new measure; every cell spans the full row
        // height.
        if (lp.width != childWidth || lp.height != height) {
            lp.width = childWidth
            lp.height = height
            child.layoutParams = lp
            measureChild(child, 0, 0)
        }
        layoutDecorated(child, l, 0, r, h)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    override fun canScrollHorizontally(): Boolean {
        return true
    }

    override fun onLayoutChildren(recycler: Recycler, state: RecyclerView.State) {
        fillRows(recycler)
    }

    /**
     * No child is moved here; the helper updates the shared offset and reports the distance
     * consumed.
     */
    override fun scrollHorizontallyBy(dx: Int, recycler: Recycler, state: RecyclerView.State): Int {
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

    /**
     * Runs outside a RecyclerView layout pass, reusing the last recycler.
     */
    fun relayout() {
        fillRows(savedRecycler)
    }
}
