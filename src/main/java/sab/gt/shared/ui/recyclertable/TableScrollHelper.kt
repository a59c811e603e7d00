/*
 * Works out a horizontal table scroll against a shared offset that is clamped between a lower
 * bound and 0. It resets the scrollable and the window metrics only when the offset actually
 * moves, and returns the distance consumed in the caller's direction.
 */
package sab.gt.shared.ui.recyclertable

import kotlin.math.max
import ui.scrolling.HorizontalScrollable
import ui.scrolling.LayoutMetrics
import ui.scrolling.OffsetListSource

abstract class TableScrollHelper {

    companion object {

        fun computeHorizontalScroll(
            childCount: Int,
            dx: Int,
            rtl: Boolean,
            viewWidth: Int,
            tableHorizontalOffsetProvider: HorizontalScrollable,
            columnWidthProvider: OffsetListSource,
            tableLayoutHorizontalWindowProvider: LayoutMetrics
        ): Int {
            // With no children or no movement nothing is consumed and the offset is left alone.
            if (childCount == 0 || dx == 0) return 0

            val scrollDx = if (rtl) -dx else dx

            val oldValue = tableHorizontalOffsetProvider.getHorizontalOffset()

            val selectedColumn = columnWidthProvider.getSelectedIndex()
            // Example: a selected index of 1500 and a view width of 400 give a bound of -1100. If
            // the index is at most the view width, the bound is 0 and every scroll returns 0.
            val movingXBound = max(selectedColumn, viewWidth)
            val introScrollableXBound = -movingXBound + viewWidth
            // keep the offset between the lower bound and 0
            tableHorizontalOffsetProvider.setHorizontalOffset(
                (tableHorizontalOffsetProvider.getHorizontalOffset() - scrollDx).coerceIn(introScrollableXBound, 0)
            )
            val newValue = tableHorizontalOffsetProvider.getHorizontalOffset()

            if (oldValue != newValue) {
                tableHorizontalOffsetProvider.resetScroll()
                tableLayoutHorizontalWindowProvider.reset()
            }

            // A fully applied scroll returns dx. In LTR, old 0 with dx 300 gives new -300 and
            // returns 300. In RTL, dx -300 also ends at -300 and returns -300. A clamped scroll
            // returns less.
            return if (rtl) {
                -(oldValue - newValue)
            } else {
                oldValue - newValue
            }
        }
    }
}
