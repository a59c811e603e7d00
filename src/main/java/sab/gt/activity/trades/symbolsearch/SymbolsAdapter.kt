/*
 * Shows symbol filter rows, each with a checkbox, in a RecyclerView, sorted by symbol name. The
 * list holds the same item objects it is given, so toggling a row changes each item's isSelected
 * in place. Every toggle is also reported through onItemChange as a symbol-type TradeFilter. Bulk
 * methods change the selection and refresh only the rows whose state changed.
 */
package sab.gt.activity.trades.symbolsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel
import sab.gt.app.R

private typealias SymbolViewModelItem = SymbolSearchViewModel.SelectableSymbolFilter

class SymbolsAdapter(
    val onItemChange: (FilterTradesViewModel.TradeFilter, Boolean) -> Unit
) : RecyclerView.Adapter<SymbolsAdapter.SymbolViewHolder>() {

    val items = arrayListOf<SymbolViewModelItem>()

    inner class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)

        val symbolText: TextView = itemView.findViewById(R.id.symbol_and_exchange_textview)

        init {
            // This also fires when bind sets isChecked, which only writes the item's own value
            // back. The NO_POSITION guard skips rows that are no longer bound.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    getItem(position).isSelected = isChecked
                }
            }

            // By the time onClick runs, the checkbox has already toggled and the listener above
            // has updated the item, so isChecked is the new state.
            checkBox.setOnClickListener {
                onItemChange(
                    getItem(bindingAdapterPosition).let {
                        FilterTradesViewModel.TradeFilter(
                            it.symbol,
                            FilterTradesViewModel.TradeFilterType.SYMBOL
                        )
                    },
                    checkBox.isChecked
                )
            }

            itemView.setOnClickListener {
                // Setting isChecked triggers the checked-change listener, which updates the item
                // before the change is reported.
                checkBox.isChecked = !checkBox.isChecked
                onItemChange(
                    getItem(bindingAdapterPosition).let {
                        FilterTradesViewModel.TradeFilter(
                            it.symbol,
                            FilterTradesViewModel.TradeFilterType.SYMBOL
                        )
                    },
                    checkBox.isChecked
                )
            }
        }

        fun bind(symbolFilter: SymbolViewModelItem) {
            checkBox.isChecked = symbolFilter.isSelected
            symbolText.text = symbolFilter.symbol
        }

    }

    /**
     * Created from the first parent's context and reused for every later row.
     */
    private var inflater: LayoutInflater? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        val localInflater = inflater
            ?: LayoutInflater.from(parent.context).also { inflater = it }
        val view: View = localInflater.inflate(
            R.layout.selectable_instrument_item,
            parent,
            false
        )
        return SymbolViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun setItems(newItems: List<SymbolViewModelItem>) {
        items.clear()
        // String compareTo puts uppercase before lowercase, so "MSFT" sorts ahead of "amd".
        items.addAll(newItems.sortedWith(SymbolNameComparator()))
        notifyDataSetChanged()
    }

    /**
     * Returns the selected items and clears their selection, refreshing each affected row.
     */
    fun takeSelected(): List<SymbolViewModelItem> {
        val selected = arrayListOf<SymbolViewModelItem>()
        items.forEachIndexed { index, item ->
            if (item.isSelected) {
                selected.add(item)
                item.isSelected = false
                notifyItemChanged(index)
            }
        }
        return selected
    }

    fun getItem(index: Int): SymbolViewModelItem {
        return items[index]
    }

    class SymbolNameComparator: Comparator<SymbolViewModelItem> {
        override fun compare(o1: SymbolViewModelItem, o2: SymbolViewModelItem): Int {
            return compareValues(o1.symbol, o2.symbol)
        }
    }

    /**
     * Rows that were already selected are not refreshed.
     */
    fun selectAll() {
        items.forEachIndexed { index, item ->
            if (!item.isSelected) {
                item.isSelected = true
                notifyItemChanged(index)
            }
        }
    }

    /**
     * The loop returns at the first match, so if a symbol appears twice, only its first row is
     * refreshed.
     */
    fun notifySymbolChanged(symbolName: String) {
        items.forEachIndexed { index, item ->
            if (item.symbol == symbolName) {
                notifyItemChanged(index)
                return
            }
        }
    }
}
