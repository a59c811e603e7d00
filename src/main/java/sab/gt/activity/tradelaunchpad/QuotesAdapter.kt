/*
 * RecyclerView adapter that shows one quote row per Record. setRecords replaces the whole list and
 * redraws every row. updateFromRecord is the RecordListener callback for live updates and redraws
 * only the row whose conidEx matches. Each bind derives one status code from the record and its
 * exchange, and that code drives the change colour, the indicator icon and the row background.
 * Tapping a row opens contract details through the subscription's activity, but only when that
 * activity is a FragmentActivity.
 */
package sab.gt.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.contract2.ContractDetailsOpener
import control.ContractKey
import control.Record
import records.RecordListener
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.TextSpanUtils
import utils.inflate

internal class QuotesAdapter(private val subscription: QuotesSubscription) : RecyclerView.Adapter<QuotesAdapter.QuoteViewHolder>(), RecordListener {
    private var records: List<Record> = emptyList()

    /**
     * Precondition: position must be in 0 until records.size, otherwise the list lookup throws.
     */
    fun bindItem(holder: QuoteViewHolder, position: Int) {
        holder.bind(records[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteViewHolder {
        return QuoteViewHolder(parent.inflate(R.layout.tws_trade_launchpad_quotes_item))
    }

    /**
     * The list is stored by reference, and notifyDataSetChanged rebinds every row with no diffing.
     */
    fun setRecords(list: List<Record>) {
        this.records = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(holder: QuoteViewHolder, position: Int) {
        bindItem(holder, position)
    }

    inner class QuoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolView: TextView = itemView.findViewById(R.id.symbol)
        private val exchangeView: TextView = itemView.findViewById(R.id.exchange)
        private val changeView: TextView = itemView.findViewById(R.id.change)
        private val lastPriceView: TextView = itemView.findViewById(R.id.last_price)
        private val indicatorView: ImageView = itemView.findViewById(R.id.mkt_data_indicator)

        private fun openOrderTicket(record: Record) {
            val contractDetailsOpener = ContractDetailsOpener()
            val activity = subscription.activity()
            // Anything other than a FragmentActivity, including null, makes the tap do nothing.
            if (activity is FragmentActivity) {
                val activity2 = activity
                contractDetailsOpener.openContract(subscription.ProgressRunState(), activity2, record.conidEx(), record.secType)
            }
        }

        /**
         * Status 5 always gets the negative background. Otherwise the checks run in order: a zero
         * change percent or a positive-or-non-numeric change gives neutral, a non-negative change
         * gives positive, and anything else gives negative.
         */
        fun setRowBackground(status: Int, isZero: Boolean, change: String?) {
            val i = R.drawable.bg_quotes_panel_negative
            val drawable =
                when(status) {
                    5 -> i
                    else -> {
                        if(isZero || BaseUIUtil.isPositiveOrNonNumeric(change)){
                            R.drawable.bg_quotes_panel_neutral
                        } else if(!BaseUIUtil.isNegative(change)) {
                            R.drawable.bg_quotes_panel_positive
                        } else {
                            R.drawable.bg_quotes_panel_negative
                        }
                    }
                }
            itemView.setBackgroundResource(drawable)
        }

        fun updateIndicator(status: Int) {
            val iconRes = BaseUIUtil.getTradeIconRes(status)
            // A resource id of 0 means there is no icon, so the view is set to GONE rather than
            // left showing its previous image.
            if (iconRes == 0) {
                indicatorView.visibility = View.GONE
                return
            }
            indicatorView.visibility = View.VISIBLE
            indicatorView.setImageResource(iconRes)
        }

        /**
         * For status 5 the label shows in the theme's negative colour. An empty or
         * positive-or-non-numeric change is hidden with INVISIBLE, so it keeps its layout space.
         * Any other change is coloured from both the change value and the change.
         */
        fun updateChangeColor(status: Int, change: String?, changeValue: String?) {
            if (status == 5) {
                changeView.visibility = View.VISIBLE
                changeView.setTextColor(
                    BaseUIUtil.getThemeColor(
                        changeView.context, R.attr.negative))
            } else if (CoreUtils.isEmpty(change) || BaseUIUtil.isPositiveOrNonNumeric(change)) {
                changeView.visibility = View.INVISIBLE
            } else {
                changeView.visibility = View.VISIBLE
                changeView.setTextColor(BaseUIUtil.getValueColorRes(changeValue, change, changeView.context))
            }
        }

        /**
         * Status is computed once and shared by the three update calls. The click listener is
         * reset on every bind, so a recycled holder opens the record it now shows.
         */
        fun bind(record: Record) {
            symbolView.text = TextSpanUtils.formatSymbol(record)
            val exchange = record.exchange()
            exchangeView.text = exchange
            exchangeView.visibility = if (CoreUtils.isNotBlank(exchange)) View.VISIBLE else View.GONE
            lastPriceView.text = RecordFormatter.getPriceWithPips(record)
            val status = BaseUIUtil.getOrderStatusCode(record, exchange, false)
            val change = record.change()
            val changeValue = record.changePercent()
            changeView.text = RecordFormatter.getChangeLabel(record)
            updateChangeColor(status, change, changeValue)
            updateIndicator(status)
            setRowBackground(status, ContractKey.isZero(changeValue), change)
            itemView.setOnClickListener { _ -> openOrderTicket(record) }
        }
    }


    /**
     * Matches on conidEx rather than object identity. Only the first match is refreshed, and a
     * record that is not in the list (index -1) is ignored.
     */
    override fun updateFromRecord(record: Record) {
        val index = records.indexOfFirst {
            CoreUtils.stringsEqual(it.conidEx(), record.conidEx())
        }
        if(index != -1) {
            notifyItemChanged(index)
        }
    }
}
