/*
 * Shows selectable items as rows of a checkbox and title, where toggling the checkbox writes the
 * new state into the item and refreshes the row's locked look. A row whose item is neither
 * selectable nor selected is locked: its checkbox is not clickable, its background takes the
 * disabled theme color, and tapping the row shows a watchlist full snackbar instead of toggling.
 */
package app.selectable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.SelectableItem
import app.shared.util.BaseUIUtil

class WatchlistAdapter : ListAdapter<SelectableItem, RecyclerView.ViewHolder>(SelectableItem.SelectableItemDiffCallback) {
    private var inflater: LayoutInflater? = null

    private fun bindItem(holder: SelectableItemViewHolder, index: Int) {
        val item = getItem(index)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableItemViewHolder {
        // Caches the inflater from the first parent's context and reuses it for later rows.
        val inflater = inflater ?: LayoutInflater.from(parent.context).also { inflater = it }
        val view = inflater.inflate(R.layout.selectable_item, parent, false)
        return SelectableItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates SelectableItemViewHolder.
        bindItem(holder as SelectableItemViewHolder, position)
    }

    inner class SelectableItemViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
        private var locked: Boolean = false
        /** The checkbox view */
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        // The title view
        private val titleView: TextView = itemView.findViewById(R.id.title)
        /**
         * Kept so an unlocked row can get its own background back after being shown disabled.
         */
        private val defaultBackground = itemView.background

        init {
            checkBox.setOnCheckedChangeListener { button, checked -> onCheckedChanged(this@SelectableItemViewHolder, this@WatchlistAdapter, button, checked) }
            itemView.setOnClickListener { view -> onRowClicked(this@SelectableItemViewHolder, view) }
        }

        private fun onCheckedChanged(
            holder: SelectableItemViewHolder,
            adapter: WatchlistAdapter,
            button: CompoundButton,
            checked: Boolean
        ) {
            // A holder with no bound position has no item to update, so the change is dropped.
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) {
                val item = adapter.getItem(index)
                item.isSelected = checked
                // Re-checked after each toggle because unchecking an unselectable item must lock
                // the row.
                holder.applyDisabledState(item)
            }
        }

        private fun onRowClicked(holder: SelectableItemViewHolder, view: View) {
            // Toggling the box here fires onCheckedChanged, which updates the item and the locked
            // state.
            if(!holder.locked) {
                val box = holder.checkBox
                box.isChecked = !box.isChecked
            } else {
                BaseUIUtil.showSnackbarText(holder.itemView.context, holder.itemView, AndroidResources.getString(R.string.WATCHLIST_FULL), false)
            }
        }

        fun bind(item: SelectableItem) {
            // Setting isChecked can fire the change listener, which just writes the same value
            // back into the item.
            checkBox.isChecked = item.isSelected
            titleView.text = item.title

            applyDisabledState(item)
        }

        fun applyDisabledState(item: SelectableItem) {
            // Example: isSelectable false with isSelected true stays unlocked so it can be
            // unchecked; after unchecking, both are false and the row locks.
            if (!item.isSelectable && !item.isSelected) {
                locked = true
                checkBox.isClickable = false
                itemView.setBackgroundColor(BaseUIUtil.getViewThemeColor(itemView, R.attr.fg_disabled))
            } else {
                locked = false
                checkBox.isClickable = true
                itemView.background = defaultBackground
            }
        }
    }
}
