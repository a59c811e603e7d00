/*
 * Shows the model's items in a RecyclerView as header, regular and reset rows, and lets the user
 * reorder them and move them between shown and hidden. The model's itemState() holds the visible
 * and available lists; each edit changes those lists and then resubmits displayItems() to an
 * AsyncListDiffer, which works out the row changes. Dragging starts only from a row's handle and
 * is allowed only inside visibleRange(), whose first index is subtracted to address
 * visibleItems(). Constructing the adapter attaches the drag helper and installs the adapter on
 * the given RecyclerView.
 */
package app.shared.ui.manageitems

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import app.shared.ui.manageitems.IManageableItem.ManageableItemType.HEADER
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.REGULAR
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.RESET_TO_DEFAULT
import app.shared.util.BaseUIUtil

import pb.ManageableItemCodec

import res.R

import utils.CommonUtils2

class ManageableItemAdapter(
    recyclerView: RecyclerView,
    private val model: ManageableItemCodec
) : RecyclerView.Adapter<ManageableItemAdapter.ManageableViewHolder>() {

    private val inflater = LayoutInflater.from(recyclerView.context)
    /**
     * Seeded with the model's current display list so the first layout already has rows; later
     * edits resubmit instead of calling notify methods.
     */
    private val differ = AsyncListDiffer(this, ManageableItemDiffCallback).apply {
        submitList(model.itemState().displayItems())
    }

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        // Long-press dragging is off; drags start only through startDrag in the handle touch
        // listener set in bindRegular.
        override fun isLongPressDragEnabled(): Boolean = false
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            val swipeFlags = 0
            // Rows whose position lies outside visibleRange() get no flags, so they cannot be
            // dragged.
            return if (isMovable(viewHolder.bindingAdapterPosition)) makeMovementFlags(dragFlags, swipeFlags) else 0
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPos = viewHolder.bindingAdapterPosition
            val toPos = target.bindingAdapterPosition
            if (isMovable(fromPos) && isMovable(toPos)) moveItem(fromPos, toPos)
            // Cancel the drag once it leaves the visible group
            else recyclerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
            // Returning false means ItemTouchHelper does not call onMoved; the row moves because
            // moveItem resubmits the list to the differ.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    })

    init {
        touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = this
    }

    private fun isMovable(position: Int) = position != RecyclerView.NO_POSITION && position in model.itemState().visibleRange()

    /**
     * Turns adapter positions into visibleItems() indices by subtracting the range start: with
     * visibleRange() 1..4, dragging from 2 to 3 moves index 1 to 2, then the display list is
     * rebuilt and resubmitted.
     */
    private fun moveItem(from: Int, to: Int) {
        val limits = model.itemState()
        val offset = limits.visibleRange().first
        CommonUtils2.moveItem(limits.visibleItems(), from - offset, to - offset)
        differ.submitList(model.itemState().displayItems())
    }

    private fun bindItemRow(holder: ManageableViewHolder, position: Int) {
        // Reads differ.currentList so positions match what is on screen; the casts rely on
        // getItemViewType having chosen the holder from this same item's type.
        val item = differ.currentList[position]
        when (holder) {
            is RegularViewHolder -> holder.bindRegular(item as ManageableRegularItem)
            is HeaderViewHolder -> holder.bindHeader(item as ManageableHeaderItem)
            is ResetViewHolder -> holder.bindReset()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManageableViewHolder = when (viewType) {
        REGULAR.id -> RegularViewHolder(parent)
        HEADER.id -> HeaderViewHolder(parent)
        RESET_TO_DEFAULT.id -> ResetViewHolder(parent)
        else -> RegularViewHolder(parent)
    }

    override fun getItemCount(): Int = differ.currentList.size
    override fun getItemViewType(position: Int): Int = differ.currentList[position].type.id
    override fun onBindViewHolder(holder: ManageableViewHolder, position: Int) = bindItemRow(holder, position)

    /**
     * Inner so holders can reach the shared inflater, differ, model and touch helper; attachToRoot
     * is false because RecyclerView adds the view itself.
     */
    abstract inner class ManageableViewHolder(parent: ViewGroup, layoutId: Int) : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false))

    inner class HeaderViewHolder(parent: ViewGroup) : ManageableViewHolder(parent, R.layout.layout_manageable_header) {

        private val titleView = itemView.findViewById<TextView>(R.id.tvGroupTitle)

        fun bindHeader(item: ManageableHeaderItem) {
            titleView.text = item.label
        }
    }

    inner class RegularViewHolder(parent: ViewGroup) : ManageableViewHolder(parent, R.layout.layout_manageable_regular) {

        private val iconView = itemView.findViewById<ImageView>(R.id.imgIcon)
        private val labelView = itemView.findViewById<TextView>(R.id.tvLabel)
        private val handleView = itemView.findViewById<ViewGroup>(R.id.imgDragHandle)

        init {
            // Set once per holder, so the item is looked up from bindingAdapterPosition at click
            // time, not captured at bind.
            itemView.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = differ.currentList[pos] as ManageableRegularItem
                if (isMovable(pos)) {
                    // Hiding is refused for rows that cannot be hidden, or when the visible count
                    // already equals minVisibleCount(): with a minimum of 3 and 3 visible, the tap
                    // does nothing.
                    if (!item.canBeHidden || model.minVisibleCount() == model.itemState().visibleItems().size) return@setOnClickListener
                    val limits = model.itemState()
                    limits.visibleItems().first { it.id == item.id }.let {
                        limits.visibleItems().remove(it)
                        // A copy with the flag changed is stored, so the differ sees different
                        // contents for the same id and rebinds the row.
                        limits.availableItems().add(0, it.copy(isInVisibleGroup = false))
                    }
                } else {
                    val limits = model.itemState()
                    limits.availableItems().first { it.id == item.id }.let {
                        limits.availableItems().remove(it)
                        limits.visibleItems().add(it.copy(isInVisibleGroup = true))
                    }
                }
                // The model's visible id list is refreshed from the edited visibleItems() before
                // the display list is rebuilt.
                model.itemState().updateVisibleIds(model.visibleIdsOf(model.itemState().visibleItems()))
                differ.submitList(model.itemState().displayItems())
            }
        }

        fun bindRegular(item: ManageableRegularItem) {
            // The visibility toggle icon is removed for items that cannot be hidden, and
            // tapping the row does not hide them.
            iconView.visibility = if (item.canBeHidden) View.VISIBLE else View.GONE
            iconView.setImageResource(if (item.isInVisibleGroup) R.drawable.ic_visible else R.drawable.ic_hidden)
            iconView.imageTintList = BaseUIUtil.getThemeColorStateList(itemView.context, if (item.isInVisibleGroup) R.attr.saveThemColor else R.attr.discardThemColor)
            labelView.text = item.label
            handleView.visibility = if (item.isInVisibleGroup) View.VISIBLE else View.GONE
            // The listener consumes every touch on the handle; only ACTION_DOWN starts the drag,
            // and the handle is hidden for items outside the visible group.
            handleView.setOnTouchListener { it, event ->
                it.performClick()
                if (event.action == MotionEvent.ACTION_DOWN) touchHelper.startDrag(this)
                true
            }
        }
    }

    inner class ResetViewHolder(parent: ViewGroup) : ManageableViewHolder(parent, R.layout.layout_manageable_reset_to_default) {

        private val resetView = itemView.findViewById<TextView>(R.id.tvReset)

        init {
            resetView.setOnClickListener {
                // After resetToDefault() the display list is read again from the model and
                // resubmitted so the rows show the result.
                model.resetToDefault()
                differ.submitList(model.itemState().displayItems())
            }
        }

        /**
         * Nothing is bound per position; the click listener is set once in init.
         */
        fun bindReset() {
        }
    }
}
