/*
 * Flattens the two groups of FilterLogic into one RecyclerView list in which each non-empty group
 * takes a header position followed by one position per item. Position lookups, view types and the
 * item count all walk the groups in order and sum getCount(), so they agree only while the groups
 * stay unchanged between calls. Tapping a row toggles that sec type, and tapping a header's
 * show_all view enables all types. Both make FilterLogic refill the same group lists in place, and
 * the whole list is then refreshed with notifyDataSetChanged because items can move from one
 * header to the other.
 */
package app.trade.activity.selectcontract

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.trade.activity.selectcontract.FilterLogic.FilterItem
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import utils.inflate

class FilterListAdapter(val logic: FilterLogic) : RecyclerView.Adapter<ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }

    /**
     * Maps a row position to its item by summing group sizes, headers included. Example with
     * groups of 2 and 3 items (counts 3 and 4): position 4 fails 4 < 3, then passes 4 < 7, giving
     * index 4 - 3 - 1 = 0, the first item of the second group. Only row positions may be passed;
     * header positions go to isGroupAvailable instead.
     */
    private fun getItem(position: Int): FilterItem {
        var previousCounts = 0
        for (group in logic.getGroups()) {
            val currentCounts = group.getCount() + previousCounts
            if (position < currentCounts) {
                // the first position of each group is its header
                return group.getItems()[position - previousCounts - 1]
            }

            previousCounts = currentCounts
        }
        throw IllegalArgumentException("Item for $position does not exist.")
    }

    /**
     * Returns the availability flag of the group whose header sits at position. Empty groups are
     * skipped because they have no header, and a position that starts no header throws.
     */
    fun isGroupAvailable(position: Int): Boolean {
        var previousCounts = 0
        for (group in logic.getGroups()) {
            val currentCounts = group.getCount()
            if (previousCounts == position && currentCounts != 0) {
                return group.isAvailable()
            }

            previousCounts += currentCounts
        }
        throw IllegalArgumentException("Item for $position does not exist.")
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindViewHolder(holder as FilterBaseViewHolder, position)
    }

    fun bindViewHolder(holder: FilterBaseViewHolder, position: Int) {
        if (holder is FilterHeaderViewHolder) {
            holder.bind(isGroupAvailable(position))
        } else if (holder is FilterRowViewHolder) {
            holder.bind(getItem(position))
        }
    }

    /**
     * A position equal to the running total before some group is a header. With counts 3 and 4,
     * headers are at 0 and 3, and every other position is a row.
     */
    override fun getItemViewType(position: Int): Int {
        var previousCounts = 0
        for (group in logic.getGroups()) {
            if (previousCounts == position) {
                return TYPE_HEADER
            }

            val currentCounts = group.getCount()
            previousCounts += currentCounts
        }

        return TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterBaseViewHolder {
        return when (viewType) {
            TYPE_HEADER -> FilterHeaderViewHolder(parent)
            TYPE_ROW -> FilterRowViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    /**
     * The total includes one header per non-empty group, so two empty groups give 0.
     */
    override fun getItemCount(): Int {
        var counts = 0
        for (group in logic.getGroups()) {
            counts += group.getCount()
        }
        return counts
    }

    abstract inner class FilterBaseViewHolder(parent: ViewGroup, layoutId: Int) : ViewHolder(parent.inflate(layoutId))

    inner class FilterHeaderViewHolder(parent: ViewGroup) : FilterBaseViewHolder(parent, R.layout.filter_header) {

        fun bind(isAvailable: Boolean) {
            val titleView = itemView.findViewById<TextView>(R.id.title)
            titleView.setText(if (isAvailable) R.string.AVAILABLE else R.string.ADDED)

            val showAllView = itemView.findViewById<TextView>(R.id.show_all)
            // The header with isAvailable false shows it while groups[1] has items; the header
            // with isAvailable true shows it while groups[0] is empty.
            val showAllVisible =
                (!isAvailable && logic.hasAddedItems()) ||
                        (isAvailable && !logic.hasAvailableItems())
            showAllView.visibility = if (showAllVisible) View.VISIBLE else View.GONE
            showAllView.setOnClickListener {
                logic.enableAll()
                notifyDataSetChanged()
            }
        }
    }

    inner class FilterRowViewHolder(parent: ViewGroup) : FilterBaseViewHolder(parent, R.layout.filter_row) {

        fun bind(filterType: FilterItem) {
            // The stored flag changes first, and the full refresh follows because the row can move
            // to the other group and both header counts change.
            itemView.setOnClickListener {
                logic.toggleSecType(filterType.secType)
                notifyDataSetChanged()
            }

            val titleView = itemView.findViewById<TextView>(R.id.title)
            titleView.setText(filterType.title)

            val iconView = itemView.findViewById<ImageView>(R.id.ic_state)
            // Selected items, those whose stored search filter is not set, get an accent plus
            // icon; the rest get a red minus icon.
            if (filterType.isSelected()) {
                iconView.setImageResource(R.drawable.circle_outlined_plus)
                iconView.setImageTintList(BaseUIUtil.getThemeColorStateList(iconView.context, R.attr.colorAccent))
            } else {
                iconView.setImageResource(R.drawable.circle_outlined_minus)
                iconView.setImageTintList(BaseUIUtil.getThemeColorStateList(iconView.context, R.attr.fg_red_100))
            }
        }
    }
}
