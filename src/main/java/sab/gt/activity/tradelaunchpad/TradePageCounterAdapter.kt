/*
 * A RecyclerView ListAdapter that shows trade page counters and separators, diffed by
 * TradePageCounterDiffCallback. Each item's typeId sets the view type. Counter rows get a
 * TradePageCounterViewHolder wired to the click listener, and every other type gets a separator
 * row. Each counter holder contains both an inline and a stacked layout, shows one of them
 * depending on isInline, and reports the last bound counter type when clicked.
 */
package sab.gt.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import sab.gt.app.R
import utils.inflate

class TradePageCounterAdapter(
    private val clickPresenter: TradePageCounterClickListener?
) : ListAdapter<TradePageCounterColumn, TradePageCounterAdapter.BaseViewHolder>(
    TradePageCounterDiffCallback
) {
    private fun bindItem(viewHolder: BaseViewHolder, position: Int) {
        val item = getItem(position)
        // Separators have nothing to bind. An item at a counter-type position must be a
        // PageCounterColumn, or the cast throws.
        if (viewHolder is TradePageCounterViewHolder) {
            viewHolder.bind(item as PageCounterColumn)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == TradePageCounterColumn.Type.TradePageCounter.getId()) {
            // Without a click presenter, a no-op lambda is passed, so counter clicks do nothing
            // instead of needing a nullable callback.
            TradePageCounterViewHolder(
                parent,
                this.clickPresenter?.let { it::onTradePageCounterClicked }
                    ?: { _: TradePageCounterType -> }
            )
        } else if (viewType == TradePageCounterColumn.Type.Separator.getId()) {
            SeparatorViewHolder(parent)
        } else {
            // Unknown view types fall back to a separator rather than failing.
            SeparatorViewHolder(parent)
        }
    }


    override fun getItemViewType(position: Int): Int {
        // typeId must equal one of the Type ids for onCreateViewHolder to pick the counter holder.
        return currentList[position].typeId
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        bindItem(holder, position)
    }

    class SeparatorViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.trade_page_counter_item_separator)

    abstract class BaseViewHolder(parent: ViewGroup,
                                  @LayoutRes layoutRes: Int) : RecyclerView.ViewHolder(
        parent.inflate(layoutRes)
    )

    class TradePageCounterViewHolder(parent: ViewGroup,
                                     onTradePageCounterClicked: (TradePageCounterType) -> Unit) : BaseViewHolder(
        parent,
        R.layout.trade_page_counter_item_counter) {

        private val inlineContainer: ViewGroup =
            itemView.findViewById(R.id.tradePageCounterContainerInline)
        private val inlineCountView: TextView = itemView.findViewById(R.id.tvCountInline)
        private val inlineNameView: TextView = itemView.findViewById(R.id.tvNameInline)

        private val stackedContainer: ViewGroup =
            itemView.findViewById(R.id.tradePageCounterContainerStacked)
        private val stackedCountView: TextView = itemView.findViewById(R.id.tvCountStacked)
        private val stackedNameView: TextView = itemView.findViewById(R.id.tvNameStacked)

        /**
         * Null until the first bind, so clicks before binding are ignored; it is reset on every
         * bind because holders are recycled.
         */
        private var selectedType: TradePageCounterType? = null

        init {
            // Both containers share one handler; only the visible one can receive clicks.
            inlineContainer.setOnClickListener {
                selectedType?.let { onTradePageCounterClicked(it) }
            }

            stackedContainer.setOnClickListener {
                selectedType?.let { onTradePageCounterClicked(it) }
            }
        }

        fun bind(data: PageCounterColumn) {
            // Both visibilities are set on every bind, because a recycled holder may still show
            // the other layout.
            if (data.isInline) {
                inlineContainer.visibility = View.VISIBLE
                stackedContainer.visibility = View.GONE

                bindTexts(inlineCountView, inlineNameView, data)
            } else {
                stackedContainer.visibility = View.VISIBLE
                inlineContainer.visibility = View.GONE

                bindTexts(stackedCountView, stackedNameView, data)
            }

            selectedType = data.tradePageCounterType
        }

        private fun bindTexts(countView: TextView, nameView: TextView, data: PageCounterColumn) {
            countView.setText(data.countStr)
            nameView.setText(data.name)
        }
    }
}
