/*
 * Outer adapter for the debug table, where each list item becomes either a row of cells or a
 * full-screen row. TestRowHolder hosts a nested RecyclerView with a TableRowLayoutManager and a
 * CellAdapter. All of those nested lists share one RecycledViewPool. FullScreenRowHolder hosts a
 * nested list with a FullScreenTableRowLayoutManager and a one-item adapter. Both nested layout
 * managers and the row decoration get the same tableLogic instance. Clicks from either kind of row
 * reach the listener's onRowClicked.
 */
package sab.gt.activity.layoutmanager.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import layoutdebug.LayoutDebugItemDiff
import sab.gt.app.R
import sab.gt.shared.ui.recyclertable.FullScreenTableRowLayoutManager
import sab.gt.shared.ui.recyclertable.TableRowLayoutManager
import ui.scrolling.RecyclerTableDecoration
import ui.scrolling.RecyclerTableFragmentLogic
import utils.inflate

class LayoutManagerDebugAdapter(
    private val tableLogic: RecyclerTableFragmentLogic,
    private val listener: LayoutManagerDebugAdapterCallbacks,
) : ListAdapter<ILayoutManagerDebugItem, LayoutManagerDebugAdapter.RowViewHolder>(
    LayoutDebugItemDiff.callback,
) {

    /**
     * One pool shared by every TestRowHolder's inner list, so cell views from one row can be
     * reused by another. It keeps up to 100 spare views of view type 0.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool().also {
        it.setMaxRecycledViews(0, 100)
    }

    private fun bindRow(holder: RowViewHolder, position: Int) {
        val item = currentList[position]
        // The casts hold because onCreateViewHolder built the matching holder for this position's
        // type id.
        when (item.itemType) {
            ILayoutManagerDebugItem.ItemType.TEST_ROW ->
                (holder as TestRowHolder).bindRow(item as TestRow, position)
            ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW ->
                (holder as FullScreenRowHolder).bindItem(item as TestFullScreenRow)
            else -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder =
        when (viewType) {
            // Unknown view type ids fall back to a TestRowHolder.
            ILayoutManagerDebugItem.ItemType.TEST_ROW.id -> TestRowHolder(parent)
            ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW.id -> FullScreenRowHolder(parent)
            else -> TestRowHolder(parent)
        }

    override fun getItemViewType(position: Int): Int =
        currentList[position].itemType.id

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        bindRow(holder, position)
    }

    abstract inner class RowViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflate(layoutId))

    inner class FullScreenRowHolder(parent: ViewGroup) :
        RowViewHolder(parent, R.layout.layout_manager_test_full_screen_row) {

        private val innerList: RecyclerView = itemView.findViewById(R.id.rvFullScreenRow)
        /**
         * The outer adapter is passed in so the inner adapter can reach its listener on click.
         */
        private val innerAdapter = FullScreenItemAdapter(this@LayoutManagerDebugAdapter)

        init {
            innerList.apply {
                layoutManager = FullScreenTableRowLayoutManager(tableLogic, itemView.context)
                adapter = innerAdapter
                // With no item animator, notifyItemChanged rebinds the single item in place
                // without a change animation.
                itemAnimator = null
            }
        }

        fun bindItem(item: TestFullScreenRow) {
            // setItem must run before the rebind, because onBindViewHolder reads the lateinit
            // fullScreenItem.
            innerAdapter.setItem(item)
            innerAdapter.notifyItemChanged(0)
        }

        inner class FullScreenItemAdapter(private val adapter: LayoutManagerDebugAdapter) :
            RecyclerView.Adapter<FullScreenItemAdapter.ItemViewHolder>() {

            /**
             * Reading this before the first setItem throws. A holder is always bound through
             * bindItem first.
             */
            private lateinit var fullScreenItem: TestFullScreenRow

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
                ItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_manager_test_full_screen_item, parent, false),
                )

            fun setItem(item: TestFullScreenRow) {
                this.fullScreenItem = item
            }

            /**
             * The inner list always shows exactly one item, at position 0.
             */
            override fun getItemCount(): Int = 1

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                holder.label.text = fullScreenItem.value
                holder.itemView.setOnClickListener {
                    // A null position marks a full-screen row click. The subscription's
                    // onRowClicked then builds a message from the id alone.
                    adapter.listener.onRowClicked(fullScreenItem.id, position = null)
                }
            }

            inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val label: TextView = itemView.findViewById(R.id.tvContent)
            }
        }
    }

    inner class TestRowHolder(parent: ViewGroup) :
        RowViewHolder(parent, R.layout.layout_manager_test_row) {

        private val recyclerView: RecyclerView = itemView.findViewById(R.id.rvRow)
        private val rowAdapter = CellAdapter()
        /**
         * Id of the row last bound to this holder, null until the first bind.
         */
        private var lastId: String? = null

        init {
            recyclerView.apply {
                layoutManager = TableRowLayoutManager(tableLogic, true)
                adapter = rowAdapter
                itemAnimator = null
                setRecycledViewPool(recycledViewPool)
                // Setting the pool before the first layout lets this row draw from views that
                // other rows have recycled.
                setHasFixedSize(true)
            }
            recyclerView.addItemDecoration(
                RecyclerTableDecoration(tableLogic, recyclerView.context),
            )
        }

        fun bindRow(item: TestRow, position: Int) {
            // A different row is bound: drop the old cells before showing the new ones
            if (lastId != item.id) {
                lastId = item.id
                rowAdapter.submitList(null)
            }
            // Only ILayoutManagerDebugCell items are kept. For the same row id, ListAdapter diffs
            // this list against the current one, so only changed cells rebind.
            rowAdapter.submitList(item.items.filterIsInstance<ILayoutManagerDebugCell>())
            // The listener is replaced on every bind, so it always carries the current row id and
            // adapter position.
            itemView.setOnClickListener { listener.onRowClicked(item.id, position) }
        }
    }

    /**
     * As a fun interface it can be implemented by a lambda or by a class such as the subscription.
     */
    fun interface LayoutManagerDebugAdapterCallbacks {
        fun onRowClicked(rowId: String, position: Int?)
    }
}
