/*
 * RecyclerView adapter for removable filter pills, kept in ascending name order. addFilter and
 * mergeItems skip a filter whose name and type both match an existing one and insert the rest in
 * order with precise notifications; setItems replaces the list sorted and refreshes everything.
 * clearFilters and removePill delete pills and tell the FilterPillListener, and each bound pill
 * removes itself on click.
 */
package app.trades2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilter
import sab.gt.app.R

class FilterPillAdapter(private val filterHandler: FilterPillListener) : RecyclerView.Adapter<FilterPillAdapter.FilterViewHolder>() {
  private var inflater: LayoutInflater? = null

  /**
   * getItems returns this same list, so changes made through it bypass the adapter's
   * notifications.
   */
  private val items: ArrayList<TradeFilter> = ArrayList()

  /**
   * Inserts before the first pill whose name is greater than or equal to the new one. With names
   * [B, D], adding C lands at index 1; a new name greater than all of them is appended.
   */
  fun addFilter(newItem: TradeFilter) {
    if (items.any{ it.name == newItem.name && it.type === newItem.type}) {
      return
    }

    // The label lets return@itemsLoop leave the run block after an in-order insert, skipping the
    // append below.
    run itemsLoop@{
      items.forEachIndexed { index, item ->
        if (newItem.name <= item.name) {
          items.add(index, newItem)
          notifyItemInserted(index)
          return@itemsLoop
        }
      }

      val newIndex = items.size
      items.add(newIndex, newItem)
      notifyItemInserted(newIndex)
    }
  }

  /**
   * With [A, C] merged with [B, D], B goes to index 1 (lowestChanged = 1) and D is appended,
   * giving inserted(2, 2) and changed(1, 1). Null input reports zero-length ranges.
   */
  fun mergeItems(newItems: List<TradeFilter>?) {
    // Starts at the old size, so with items only appended at the end no old pill is refreshed.
    val oldSize = items.size
    var lowestChanged = oldSize

    newItems?. let {
      itemsLoop@ for (newItem in it) {
        if (items.any{ existing -> existing.name == newItem.name && existing.type === newItem.type}) {
          continue@itemsLoop
        }
        for (i in items.indices) {
          if (newItem.name <= items[i].name) {
            items.add(i, newItem)
            if (i < lowestChanged) lowestChanged = i
            continue@itemsLoop
          }
        }
        items.add(newItem)
      }
    }

    // The added count is reported as inserted at the end, and the old positions from the lowest
    // insertion point on, which now hold other pills, as changed.
    notifyItemRangeInserted(oldSize, items.size - oldSize)
    notifyItemRangeChanged(lowestChanged, oldSize - lowestChanged)
  }

  /**
   * Orders by name with the same String comparison that the inserts use, so setItems and
   * incremental adds agree on order.
   */
  class FilterItemComparator: Comparator<TradeFilter> {
    override fun compare(a: TradeFilter, b: TradeFilter): Int {
      return compareValues(a.name, b.name)
    }
  }

  fun clearFilters() {
    // The count is captured before clearing so the removal range covers every old row.
    val itemCount = items.size
    items.clear()
    notifyItemRangeRemoved(0, itemCount)
    filterHandler.resetFilters()
  }

  fun getFilterHandler(): FilterPillListener {
    return filterHandler
  }

  fun getItems(): ArrayList<TradeFilter> {
    return items
  }

  inner class FilterViewHolder(
    val view: View
  ) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView
    private val otherLabel: String

    init {
      titleView = view.findViewById(R.id.title_textview)
      otherLabel = AndroidResources.getString(R.string.OTHER)
    }

    /**
     * The label gets a type prefix when more than one other pill shares the lowercased name with a
     * different type, or when the lowercased name equals the OTHER string. With "Buy", "buy" and
     * "BUY" of three types, binding any one counts two others and is prefixed; with only two such
     * pills the count is 1 and neither is.
     */
    fun bind(item: TradeFilter) {
      val filters = getItems()
      val filterName = item.name.lowercase()
      val isDuplicate = filters.count {
          filterName == it.name.lowercase() && item.type !== it.type
      } > 1
      titleView.text = if (isDuplicate || filterName == otherLabel) "${item.type.title}: ${item.name}" else item.name
      view.setOnClickListener{
        // removePill already notifies the handler, so the handler gets removeFilter twice for
        // one click.
        removePill(item)
        filterHandler.removeFilter(item)
      }
    }
  }

  override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
    holder.bind(items[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
    // The inflater is created from the first parent's context and reused for later rows.
    val inflater = inflater ?: LayoutInflater.from(parent.context)
      .also { inflater = it }
    return FilterViewHolder(inflater.inflate(
      R.layout.filter_pill_item,
      parent,
      false
    ))
  }

  override fun getItemCount(): Int {
    return items.size
  }

  /**
   * Finds the pill by equality; a pill not in the list leaves the list and the handler untouched.
   */
  fun removePill(item: TradeFilter) {
    val index = items.indexOf(item)
    if (index > -1) {
      items.removeAt(index)
      notifyItemRemoved(index)
      filterHandler.removeFilter(item)
    }
  }

  /**
   * Unlike the incremental adds, no duplicate check is made here.
   */
  fun setItems(newItems: List<TradeFilter>) {
    items.clear()
    items.addAll(newItems.sortedWith(FilterItemComparator()))
    notifyDataSetChanged()
  }
}
