/*
 * Shows preset date ranges as single-choice rows and reports a tapped range to a callback. Rows
 * are SelectableDateRange wrappers given to ListAdapter and diffed by DateRangeDiffCallback.
 * Selection lives in two places that must agree: each wrapper's isSelected flag and the adapter's
 * selectedPosition, which bind updates whenever it draws a selected row. A click clears the old
 * flag, sets the new one and redraws both rows before calling onClickCallback.
 */
package sab.gt.activity.trades.dateselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.PreCreatedDateRange
import app.shared.util.BaseUIUtil
import sab.gt.app.R

class PreCreatedDateRangeAdapter(private val onClickCallback: (PreCreatedDateRange) -> Unit) :
        ListAdapter<PreCreatedDateRangeAdapter.SelectableDateRange, PreCreatedDateRangeAdapter.DateRangeViewHolder>(SelectableDateRange.DateRangeDiffCallback) {

    /**
     * Position of the row last seen as selected; null until a selected row is bound or clicked.
     */
    private var selectedPosition: Int? = null

    /**
     * Created from the first parent's context and reused for every later view holder.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Wraps the adapter item - stores an immutable [PreCreatedDateRange] and whether the item is selected.
     */
    class SelectableDateRange(val rangeItem: PreCreatedDateRange, var isSelected: Boolean) {

        /**
         * Equality needs the very same range instance, compared by reference, plus equal flags, so
         * wrappers around equal but distinct ranges differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is SelectableDateRange) {
                return false
            }
            if (this.rangeItem !== other.rangeItem) {
                return false
            }
            return this.isSelected == other.isSelected
        }

        override fun hashCode(): Int {
            // Adds 1 when selected and 0 otherwise; a range hash of 10 gives 310 or 311.
            return (31 * this.rangeItem.hashCode()) + (if (this.isSelected) 1 else 0)
        }

        override fun toString(): String {
            return "SelectablePreCreatedDateRangeWrapper(rangeItem=" + this.rangeItem + ", isSelected=" + this.isSelected + ")"
        }

        object DateRangeDiffCallback : DiffUtil.ItemCallback<SelectableDateRange>() {

            override fun areItemsTheSame(oldItem: SelectableDateRange, newItem: SelectableDateRange): Boolean {
                // Identity check compares only the wrapped range, so a selection change
                // counts as the same item with changed contents.
                return oldItem.rangeItem == newItem.rangeItem
            }

            override fun areContentsTheSame(oldItem: SelectableDateRange, newItem: SelectableDateRange): Boolean {
                // A flag change alone makes the contents differ, so DiffUtil rebinds that row.
                return oldItem.rangeItem === newItem.rangeItem && oldItem.isSelected == newItem.isSelected
            }
        }
    }

    inner class DateRangeViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val rootView = rootView

        private val titleView = this.itemView.findViewById<TextView>(R.id.title)

        fun bind(item: SelectableDateRange) {
            // Rows reuse a checkbox layout, but selection is shown by background colour instead.
            this.itemView.findViewById<CheckBox>(R.id.checkbox).visibility = View.GONE
            this.titleView.text = item.rangeItem.desc

            if (item.isSelected) {
                // Binding a selected row records its position, so a later click knows which row to
                // clear.
                this@PreCreatedDateRangeAdapter.selectedPosition = this.bindingAdapterPosition
                this.itemView.setBackgroundColor(
                    BaseUIUtil.getViewThemeColor(this.itemView, R.attr.bg_green_20))
            } else {
                this.itemView.background = AppCompatResources.getDrawable(
                    this.itemView.context,
                    BaseUIUtil.getThemeResourceId(this.itemView.context, R.attr.selectableItemBackground))
            }

            this.itemView.setOnClickListener {

                // With selectedPosition 2 and row 5 tapped, row 2's flag is cleared and it is
                // redrawn, then row 5 is flagged, recorded as 5, redrawn, and its range goes to
                // onClickCallback.
                fun handleItemClick(item: SelectableDateRange, rootView: View) {

                    // deselect the previously selected item, if any
                    if (this@PreCreatedDateRangeAdapter.selectedPosition != null && this@PreCreatedDateRangeAdapter.selectedPosition != RecyclerView.NO_POSITION) {
                        // Wrappers are changed in place, so no new list reaches DiffUtil;
                        // notifyItemChanged is what makes RecyclerView rebind the row.
                        this@PreCreatedDateRangeAdapter.getItem(this@PreCreatedDateRangeAdapter.selectedPosition!!)?.isSelected = false
                        this@PreCreatedDateRangeAdapter.notifyItemChanged(this@PreCreatedDateRangeAdapter.selectedPosition!!)
                    }

                    // The new flag must be set before the redraw below, or bind would paint the
                    // row unselected.
                    item.isSelected = true
                    this@PreCreatedDateRangeAdapter.selectedPosition =
                        this.bindingAdapterPosition
                    this@PreCreatedDateRangeAdapter.notifyItemChanged(this.bindingAdapterPosition)
                    // The callback runs only after both rows are queued for redraw.
                    this@PreCreatedDateRangeAdapter.onClickCallback(item.rangeItem)
                }

                item.let {
                    handleItemClick(it, this.rootView)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateRangeViewHolder {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.context)
        }
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        val view = requireNotNull((this.inflater)).inflate(R.layout.selectable_item, parent, false)
        return this.DateRangeViewHolder(view)
    }

    override fun onBindViewHolder(holder: DateRangeViewHolder, position: Int) {
        val rangeItem = this.getItem(position)
        holder.bind(rangeItem)
    }
}
