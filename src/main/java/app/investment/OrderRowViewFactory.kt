/*
 * Builds list cells for recurring investment rows. createCell wraps the item view in a holder that
 * looks up its text and image views once. updateCell then casts each ListItem to an
 * InvestmentRecordHolder and fills the cell with a "next" label and the next maturity date, the
 * active or inactive status, the record's symbol with its record text, and the investment's
 * frequency. updateValue binds nothing.
 */
package app.investment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import app.tablemodel.ListItem
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.util.AccessibilityUtils
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import text.CoreUtils
import utils.DateFormats
import utils.RecurringInvViewHelper

class OrderRowViewFactory : Column() {
    override fun createCell(itemView: View): ColumnBase {
        return OrderRowHolder(itemView)
    }

    /**
     * Required views are looked up with !!, so the layout must contain date, time, description_1
     * and description_2; status, separator and icon may be absent.
     */
    internal class OrderRowHolder(
        itemView: View,
        val date: TextView = BaseUIUtil.findTextView(itemView, R.id.date)!!,
        val time: TextView = BaseUIUtil.findTextView(itemView, R.id.time)!!,
        val status: TextView? = BaseUIUtil.findTextView(itemView, R.id.status),
        val mainDescription: TextView = BaseUIUtil.findTextView(itemView, R.id.description_1)!!,
        val secondaryDescription: TextView = BaseUIUtil.findTextView(itemView, R.id.description_2)!!,
        val separator: View? = itemView.findViewById(R.id.impact_orders_separator),
        val icon: ImageView? = itemView.findViewById(R.id.status_icon)
    ) : ColumnBase(itemView) {

        init {
            AccessibilityUtils.postButtonDelegate(itemView)
        }

        override fun updateCell(index: Int, mdl: ListItem?) {
            bindOrder(index, mdl as InvestmentRecordHolder?)
        }

        override fun updateValue(mdl: ListItem?) {
            bindBlank(mdl as InvestmentRecordHolder?)
        }

        fun bindBlank(holder: InvestmentRecordHolder?) {}

        fun bindOrder(pos: Int, holder: InvestmentRecordHolder?) {
            // The separator is hidden on the first row (pos 0) and shown on every later row.
            BaseUIUtil.setVisibleAll(pos != 0, separator)

            if (holder != null) {
                // A non-null holder must carry both an investment and a record; a null holder
                // leaves the cell's earlier text in place.
                val investment = holder.investment!!
                val record = holder.record!!
                date.text = AndroidResources.getString(R.string.NEXT)

                // Inactive investments show an empty time, so nextMaturityDate is read, and must
                // be non-null, only for active ones.
                time.text = if (investment.isActive) {
                    DateFormats.shortDateFormat.format(investment.nextMaturityDate!!)
                } else ""

                RecurringInvViewHelper.bindStatus(status, icon, investment.isActive)

                mainDescription.isSingleLine = false
                val description: CharSequence? = if (OrderPolicy.isRecordEligible(record)) {
                    BaseUIUtil.bidiWrapd(
                        OrderPolicy.combineWithSmallSecondPart(
                            mainDescription.context,
                            record.symbol(),
                            BaseUIUtil.getRecordText(context, record)
                        )
                    )
                } else {
                    record.symbol()
                }
                // An empty description leaves the text the reused cell already had.
                if (CoreUtils.isNotEmpty(description)) {
                    mainDescription.text = RecurringInvViewHelper.describe(investment, description!!)
                }

                secondaryDescription.text = RecurringInvViewHelper.frequencyName(investment.frequency)
            }
        }
    }
}
