/*
 * Shows the header cells in the same way CellAdapter shows row cells. Lists are diffed with
 * LayoutDebugHeaderDiff.callback, and getItemViewType returns each cell's itemType id.
 * onCreateViewHolder maps that id to a holder, and onBindViewHolder delegates to bindHeaderCell.
 * Every view type, known or not, yields a HeaderCellHolder, so the casts in bindHeaderCell depend
 * on HEADER_CELL items being TestHeaderCell instances.
 */
package sab.gt.activity.layoutmanager.debug

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import layoutdebug.LayoutDebugHeaderDiff
import sab.gt.app.R
import utils.inflate

internal class HeaderAdapter :
    ListAdapter<ILayoutManagerDebugHeaderCell, HeaderAdapter.HeaderViewHolder>(LayoutDebugHeaderDiff.callback) {

    private fun bindHeaderCell(holder: HeaderViewHolder, position: Int) {
        val cell = currentList[position]
        when (cell.itemType) {
            // Item types other than HEADER_CELL fall to the else branch and are not bound.
            ILayoutManagerDebugHeaderCell.ItemType.HEADER_CELL ->
                (holder as HeaderCellHolder).bindHeader(cell as TestHeaderCell)
            else -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        when (viewType) {
            ILayoutManagerDebugHeaderCell.ItemType.HEADER_CELL.id -> HeaderCellHolder(parent)
            else -> HeaderCellHolder(parent)
        }

    override fun getItemViewType(position: Int): Int =
        currentList[position].itemType.id

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        bindHeaderCell(holder, position)
    }

    inner class HeaderCellHolder(viewGroup: ViewGroup) :
        HeaderViewHolder(viewGroup, R.layout.layout_manager_test_header_cell) {
        private val label = itemView.findViewById<TextView>(R.id.tvHeader)
        fun bindHeader(item: TestHeaderCell) {
            // Header text is the cell's value, such as "header5".
            label.text = item.value
        }
    }

    /**
     * Base holder that uses parent.inflate(id) as its item view.
     */
    abstract inner class HeaderViewHolder(
        parent: ViewGroup,
        id: Int,
    ) : RecyclerView.ViewHolder(parent.inflate(id))
}
