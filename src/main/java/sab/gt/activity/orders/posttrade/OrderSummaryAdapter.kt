/*
 * Shows order summary items in a RecyclerView, each as a card with an optional heading and its
 * rule, an optional directed-routing note and the order's label/value pairs laid out two per row.
 * There is a single view type, so every position gets an OrderSummaryViewHolder, and each bind
 * rebuilds the card's rows from the item.
 */
package sab.gt.activity.orders.posttrade

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import sab.gt.app.R
import utils.inflate

class OrderSummaryAdapter :
    ListAdapter<OrderSummaryItem, RecyclerView.ViewHolder>(OrderSummaryDiffCallback) {

    fun bindItem(holder: OrderSummaryViewHolder, position: Int) {
        val item = currentList[position]
        holder.bind(item as OrderSummaryItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderSummaryViewHolder {
        return OrderSummaryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as OrderSummaryViewHolder, position)
    }

    inner class OrderSummaryViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            parent.inflate(R.layout.order_summary_view_holder)
        ) {

        private val description: TextView = itemView.findViewById(R.id.tvDescription)
        private val descriptionLine: View = itemView.findViewById(R.id.descriptionLine)
        private val rowHolder: ViewGroup = itemView.findViewById(R.id.rowHolder)

        private val directedExchangePanel: ViewGroup = itemView.findViewById(R.id.directedExchangePanel)
        private val directedExchangeText: TextView = itemView.findViewById(R.id.directed_exchange_text)

        fun bind(newItem: OrderSummaryItem) {
            // The heading and its line appear only when topDescription is non-null. An empty
            // string still shows both.
            description.visibility = if (newItem.topDescription != null) VISIBLE else GONE
            description.text = newItem.topDescription
            descriptionLine.visibility = if (newItem.topDescription != null) VISIBLE else GONE
            // The panel is hidden when there is no directed exchange. Its text is only set when
            // one exists, so any leftover text stays hidden.
            directedExchangePanel.visibility = if (newItem.directedExchange != null) VISIBLE else GONE
            newItem.directedExchange?.let {
                directedExchangeText.text = AndroidResources.getFormattedString(
                    R.string.ORDER_WILL_BE_DIRECTLY_ROUTED,
                    it
                )
            }
            // Holders are recycled, so rows from the previously bound item must be cleared before
            // new ones are added.
            rowHolder.removeAllViews()
            // Pairs are placed two per row. For example, 5 pairs give chunks of 2, 2 and 1, so the
            // third row fills only column1. An empty list adds no rows.
            newItem.labelToValuePairList.chunked(2).forEach {
                val inflater = LayoutInflater.from(itemView.context)
                // Inflating with a null parent ignores the layout root's XML layout params, and
                // addView then applies rowHolder's defaults.
                val root: View = inflater.inflate(R.layout.order_summary_double_column_row, null)
                val column1Row = LabelValueRow(root.findViewById(R.id.column1))
                val column2Row = if (it.size == 2) LabelValueRow(root.findViewById(R.id.column2)) else null
                column1Row.bind(it[0].first, it[0].second)
                column2Row?.bind(it[1].first, it[1].second)
                rowHolder.addView(root)
            }
        }
    }
}
