/*
 * Shows sort options as rows of a RecyclerView list, highlighting the selected one and reporting
 * taps through a callback. Each row wraps a sort type with a mutable isSelected flag. The adapter
 * remembers the selected row's position, so a tap can clear that row, mark the tapped one, rebind
 * both and then invoke the callback. List diffs compare wrappers on both the sort type and the
 * flag.
 */
package sab.gt.activity.trades.sortselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import sab.gt.app.R
import app.shared.util.BaseUIUtil

class SortSelectAdapter(
    private val onClickCallback: (SortSelectBottomSheetDialogFragment.SortType) -> Unit,
) : ListAdapter<SortSelectAdapter.SortTypeWrapper, SortSelectAdapter.ItemViewHolder>(
    SortSelectAdapter.SortTypeWrapper.WrapperDiffCallback.instance,
) {
    /**
     * Position of the highlighted row; it stays null until a selected row is bound or a row is
     * tapped.
     */
    private var selectedPosition: Int? = null
    private var inflater: LayoutInflater? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ItemViewHolder {
        // The inflater is made from the first parent's context and reused for later rows.
        val layoutInflater = inflater ?: LayoutInflater.from(parent.context)
        inflater = layoutInflater
        return ItemViewHolder(
            layoutInflater.inflate(
                R.layout.selectable_item,
                parent,
                false,
            ),
        )
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int,
    ) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class ItemViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        val rootView: View = view
        val titleView: TextView = itemView.findViewById(R.id.title)

        fun bind(item: SortTypeWrapper) {
            itemView.findViewById<CheckBox>(R.id.checkbox).visibility = View.GONE
            titleView.setText(item.sortType.title)
            // Binding a selected row records its position, so the first tap knows which row to
            // clear.
            if (item.isSelected) {
                selectedPosition = bindingAdapterPosition
                itemView.setBackgroundColor(
                    BaseUIUtil.getViewThemeColor(
                        itemView,
                        R.attr.bg_green_20,
                    ),
                )
            } else {
                // Recycled views may still carry the green background, so unselected rows get the
                // theme's selectable background back.
                itemView.background =
                    AppCompatResources.getDrawable(
                        itemView.context,
                        BaseUIUtil.getThemeResourceId(
                            itemView.context,
                            R.attr.selectableItemBackground,
                        ),
                    )
            }
            itemView.setOnClickListener {
                val type = item.sortType
                // Clear the previously selected row before marking this one
                selectedPosition?.takeIf { it != RecyclerView.NO_POSITION }?.let {
                    // Flags are changed in place in the current list, so notifyItemChanged rebinds
                    // rows that read the new values. For example, with row 2 selected, tapping row
                    // 0 clears row 2 and rebinds it, then marks row 0 and rebinds it before the
                    // callback gets row 0's type.
                    getItem(it)?.isSelected = false
                    notifyItemChanged(it)
                }
                item.isSelected = true
                selectedPosition = bindingAdapterPosition
                notifyItemChanged(bindingAdapterPosition)
                onClickCallback.invoke(type)
            }
        }
    }

    class SortTypeWrapper(
        val sortType: SortSelectBottomSheetDialogFragment.SortType,
        var isSelected: Boolean,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SortTypeWrapper) return false

            if (sortType != other.sortType) return false
            if (isSelected != other.isSelected) return false

            return true
        }

        /**
         * Combines both fields as 31 × the sortType hash, plus 1 when selected, matching equals.
         */
        override fun hashCode(): Int {
            var result = sortType.hashCode()
            result = 31 * result + if (isSelected) 1 else 0
            return result
        }

        override fun toString(): String = "SortTypeWrapper(sortType=$sortType, isSelected=$isSelected)"

        class WrapperDiffCallback : DiffUtil.ItemCallback<SortTypeWrapper>() {
            fun areItemsThisOrAfter(
                oldItem: SortTypeWrapper,
                newItem: SortTypeWrapper,
            ) = oldItem == newItem

            fun areContentsEqual(
                oldItem: SortTypeWrapper,
                newItem: SortTypeWrapper,
            ) = oldItem.sortType == newItem.sortType &&
                oldItem.isSelected == newItem.isSelected

            /**
             * Item identity uses full equality, so a wrapper whose flag changed counts as a
             * different item.
             */
            override fun areItemsTheSame(
                oldItem: SortTypeWrapper,
                newItem: SortTypeWrapper,
            ): Boolean = areItemsThisOrAfter(oldItem, newItem)

            override fun areContentsTheSame(
                oldItem: SortTypeWrapper,
                newItem: SortTypeWrapper,
            ): Boolean = areContentsEqual(oldItem, newItem)

            /**
             * One shared callback, passed to the ListAdapter constructor.
             */
            companion object {
                @JvmField
                val instance: WrapperDiffCallback = WrapperDiffCallback()
            }
        }
    }
}
