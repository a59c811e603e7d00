/*
 * Shows the cells of one row. The ListAdapter diffs each submitted list with
 * LayoutDebugCellDiff.callback, and getItemViewType reports each cell's itemType id.
 * onCreateViewHolder turns that id into a holder, and onBindViewHolder hands off to bindCell,
 * which casts the holder and the cell by item type. Both branches of onCreateViewHolder build a
 * TestCellHolder.
 */
package sab.gt.activity.layoutmanager.debug

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import layoutdebug.LayoutDebugCellDiff
import sab.gt.app.R
import utils.inflate

internal class CellAdapter : ListAdapter<ILayoutManagerDebugCell, CellAdapter.CellViewHolder>(
    LayoutDebugCellDiff.callback,
) {

    private fun bindCell(holder: CellViewHolder, position: Int) {
        val cell = currentList[position]
        when (cell.itemType) {
            // The casts rely on TEST_CELL cells being TestCell instances. Any other item type is
            // bound to nothing.
            ILayoutManagerDebugCell.ItemType.TEST_CELL -> (holder as TestCellHolder).bindCell(cell as TestCell)
            else -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder =
        when (viewType) {
            ILayoutManagerDebugCell.ItemType.TEST_CELL.id -> TestCellHolder(parent)
            else -> TestCellHolder(parent)
        }

    override fun getItemViewType(position: Int): Int =
        currentList[position].itemType.id

    override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
        bindCell(holder, position)
    }

    inner class TestCellHolder(viewGroup: ViewGroup) :
        CellViewHolder(viewGroup, R.layout.layout_manager_test_cell) {

        private val label: TextView = itemView.findViewById(R.id.tvCell)

        fun bindCell(item: TestCell) {
            // Both values share one line, separated by a space. For example, value "3-7" with
            // mktDataValue "12" shows "3-7 12".
            label.text = "${item.value} ${item.mktDataValue}"
        }
    }

    /**
     * Base holder whose item view is parent.inflate(id), so each subclass only supplies its layout
     * id.
     */
    abstract inner class CellViewHolder(
        parent: ViewGroup,
        id: Int,
    ) : RecyclerView.ViewHolder(parent.inflate(id))
}
