/*
 * A RecyclerView adapter that shows one label and value cell per column of a ColumnLayout for a
 * single record, followed by a trailing "add" cell that opens the column chooser. updateColumns
 * must run first: it stores the layout and rebuilds the items, and refresh then redraws. Each
 * position is its own view type, so onCreateViewHolder can find the column for that position. The
 * last position uses Int.MAX_VALUE.
 */
package app.columnadapter

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import control.Record
import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity
import sab.gt.app.R
import app.shared.columnchooser.WebAppColumn
import app.shared.ui.table.ColumnLayout
import app.shared.util.BaseUIUtil
import utils.inflate

class ColumnAdapter(
  private val activity: Activity,
  private val record: Record,
  private val clickRunnable: Runnable
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  class ColumnViewHolder(
    parentView: ViewGroup, private val column: WebAppColumn<*>,
    private val clickRunnable: Runnable
  ) : RecyclerView.ViewHolder(
    parentView.inflate(
      R.layout.market_data_item
    )
  ) {
    private val label: TextView
    private val valueHolder: MarketDataViewHolder

    init {
      label = itemView.findViewById(R.id.market_data_label)
      valueHolder = MarketDataViewHolder(column, itemView)
      // All column cells run the same clickRunnable, whichever cell is tapped.
      itemView.setOnClickListener { v -> clickRunnable.run() }
    }

    /**
     * The label width is the cell width minus the item's end padding, and the item itself takes
     * the full cell width.
     */
    fun bind(expanderRow: AppLimits, width: Int) {
      val paddingEnd: Int = itemView.paddingEnd
      var layoutParams = label.layoutParams
      layoutParams.width = width - paddingEnd
      label.layoutParams = layoutParams
      column.bindHeader(label)
      valueHolder.bind(bindingAdapterPosition, expanderRow)
      label.gravity = Gravity.START
      layoutParams = itemView.layoutParams
      layoutParams.width = width
      itemView.layoutParams = layoutParams
    }
  }

  class AddColumnViewHolder(
    activity: Activity, parentView: ViewGroup,
    layout: ColumnLayout?
  ) : RecyclerView.ViewHolder(
    parentView.inflate(
      R.layout.add_element_item
    )
  ) {
    init {
      // If updateColumns has not run yet, the layout is null and the add cell gets no click
      // listener.
      if (layout != null) {
        itemView.setOnClickListener { v ->
          WebAppColumnsChooserActivity.startActivityForResult(
            activity, layout, layout.id, AndroidResources.getString(
              R.string.CUSTOMIZE_METRICS
            )
          )
        }
      }
    }
  }

  private var layout: ColumnLayout? = null
  /**
   * The screen width less two nav gaps, split into four. For example, 1080 px with a 16 px gap
   * gives (1080 - 32) / 4 = 262.
   */
  private val columnWidth: Int
  private val items = ArrayList<AppLimits>()

  init {
    val width: Int = BaseUIUtil.getScreenWidth(activity)
    columnWidth = (width - 2 * AndroidResources.getDimensionPixels(
      R.dimen.nav_gap
    )) / 4
  }

  fun updateColumns(layout: ColumnLayout) {
    this.layout = layout
    items.clear()
    val s: Collection<AppLimits> =
      layout.getColumns().map { column ->
        AppLimits(
          column as WebAppColumn<*>, record
        )
      }
    // The list is replaced rather than merged, and no change is signalled here, so callers call
    // refresh afterwards.
    items.addAll(s)
  }

  fun refresh() {
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return items.size + 1
  }

  // The last position holds the "add column" item.
  override fun getItemViewType(position: Int): Int {
    return if (position == getItemCount() - 1) Int.MAX_VALUE else position
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (getItemViewType(position) == Int.MAX_VALUE) {
      return
    }
    (holder as ColumnViewHolder).bind(items.get(position), columnWidth)
    holder.setIsRecyclable(false)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // Because the view type is the position, a ColumnViewHolder is created for the column at that
    // exact position and is only matched to that position again.
    return if (viewType == Int.MAX_VALUE) AddColumnViewHolder(
      activity,
      parent, layout
    ) else ColumnViewHolder(
      parent,
      items.get(viewType).getWebAppColumn(), clickRunnable
    )
  }

  companion object
}
