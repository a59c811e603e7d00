/*
 * Provides a table column whose cells each show one recurring investment: symbol, exchange text,
 * instruction summary, status and next date. createCell builds a view holder that looks up its
 * five text views once, through default constructor values. updateCell casts the list item to
 * InvestmentRecordHolder and fills those views. updateValue goes to onBindBlank, which changes no
 * view.
 */
package app.investment

import android.view.View
import android.widget.TextView
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import utils.DateFormats
import utils.RecurringInvViewHelper

class RecurringInvestmentRow : Column() {

    override fun createCell(view: View): ColumnBase {
        return RecurringInvestmentViewHolder(view)
    }

    class RecurringInvestmentViewHolder(
        view: View,
        val symbol: TextView = BaseUIUtil.findTextView(view, R.id.SYMBOL),
        val exchange: TextView = BaseUIUtil.findTextView(view, R.id.ADD_INFO),
        val instruction: TextView = BaseUIUtil.findTextView(view, R.id.instruction),
        val status: TextView = BaseUIUtil.findTextView(view, R.id.status),
        val date: TextView = BaseUIUtil.findTextView(view, R.id.next_occurrence_date)
    ) : ColumnBase(view) {

        override fun updateCell(position: Int, item: ListItem?) {
            onBind(position, item as InvestmentRecordHolder?)
        }

        /**
         * A null holder leaves the views unchanged. Otherwise both investment and record must be
         * non-null, or the !! throws.
         */
        fun onBind(position: Int, holder: InvestmentRecordHolder?) {
            if (holder != null) {
                val investment = holder.investment!!
                val record = holder.record!!

                symbol.text = record.symbol()
                exchange.text = BaseUIUtil.getRecordText(context, record)

                instruction.text = RecurringInvViewHelper.summary(investment)
                // An active investment shows the scheduled label and its next maturity date, which
                // must then be non-null. An inactive one shows the canceled label and an empty
                // date.
                status.setText(if (investment.isActive) R.string.RI_SCHEDULED else R.string.CANCELED)
                date.text = if (investment.isActive) DateFormats.shortDateFormat.format(
                    investment.nextMaturityDate!!
                ) else ""
            }
        }

        /**
         * Value updates do not touch the row, so only updateCell fills it.
         */
        override fun updateValue(item: ListItem?) {
            onBindBlank(item as InvestmentRecordHolder?)
        }

        fun onBindBlank(holder: InvestmentRecordHolder?) {
        }
    }
}
