package ui.scrolling

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shared state of a table drawn as a vertical list of horizontally laid out rows plus a header
 * row: the column widths, the horizontal offset of every row (0 or negative) and the window of
 * columns that the offset leaves on screen. The row layout managers read it through the three
 * views below; a change of the offset re-lays every row on screen and the header.
 *
 * The window as the row layout manager reads it: [LayoutMetrics.getWidth] is the first column on
 * screen, [LayoutMetrics.getCount] the last one, [LayoutMetrics.getHeight] the x of the first
 * one (offset plus the widths before it). [OffsetListSource.getItemOffset] is a column width,
 * [OffsetListSource.getSelectedIndex] the whole table width.
 */
class RecyclerTableFragmentLogic(
    private val list: RecyclerView,
    private val header: RecyclerView,
    private val screenWidth: Int,
    columnWidths: List<Int>,
    savedInstanceState: Bundle?
) {
    private val widths: List<Int> = ArrayList(columnWidths)
    private var offset: Int = savedInstanceState?.getInt(KEY_OFFSET, 0) ?: 0
    private var firstColumn: Int = 0
    private var lastColumn: Int = -1
    private var firstColumnX: Int = 0

    val horizontalScrollable: HorizontalScrollable = object : HorizontalScrollable {
        override fun getHorizontalOffset(): Int = offset

        override fun setHorizontalOffset(xOffset: Int) {
            offset = xOffset
        }

        override fun resetScroll() {
            relayoutRows()
        }
    }

    val layoutMetrics: LayoutMetrics = object : LayoutMetrics {
        override fun reset() {
            computeWindow()
        }

        override fun getHeight(): Int = firstColumnX

        override fun getWidth(): Int = firstColumn

        override fun getCount(): Int = lastColumn
    }

    val offsetListSource: OffsetListSource = object : OffsetListSource {
        override fun getItemOffset(index: Int): Int = widths[index]

        override fun getVisibleCount(): Int = widths.size

        override fun getSelectedIndex(): Int = widths.sum()

        override fun getItems(): List<*> = widths
    }

    init {
        computeWindow()
    }

    fun saveState(outState: Bundle) {
        outState.putInt(KEY_OFFSET, offset)
    }

    /** The columns whose span lies (partly) within [0, screenWidth) at the current offset. */
    private fun computeWindow() {
        var x = offset
        var first = -1
        var firstX = 0
        var last = -1
        for (i in widths.indices) {
            val right = x + widths[i]
            if (right > 0 && x < screenWidth) {
                if (first < 0) {
                    first = i
                    firstX = x
                }
                last = i
            }
            x = right
        }
        firstColumn = if (first < 0) 0 else first
        firstColumnX = if (first < 0) offset else firstX
        lastColumn = last
    }

    /** Lays out the header and every row on screen again at the current offset. */
    private fun relayoutRows() {
        header.requestLayout()
        for (i in 0 until list.childCount) {
            requestRowLayout(list.getChildAt(i))
        }
    }

    private fun requestRowLayout(view: View) {
        if (view is RecyclerView) {
            view.requestLayout()
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                requestRowLayout(view.getChildAt(i))
            }
        }
    }

    companion object {
        private const val KEY_OFFSET = "sab.gt.recyclerTable.horizontalOffset"
    }
}
