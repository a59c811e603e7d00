/*
 * Creates and fills the row views of the transaction history list. createCell makes a
 * TransactionViewHolder, which looks up its child views once. updateCell casts the item to
 * DataPair, and bindItem fills date, time, status and two description lines from the transaction
 * (primary) and the carbon library (secondary). When the library has a factor for the
 * transaction's offset type, and that type is not "OTHER", the main line shows the unit name and a
 * unit count; otherwise it shows plain tons.
 */
package app.model2

import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.root.TransactionStatusStyles
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import java.math.BigDecimal
import java.math.RoundingMode
import sab.gt.app.R
import sab.gt.shared.orderstrades.TransactionStatus
import utils.DateFormats

class TransactionHistoryViewHolderFactory : Column() {
    override fun createCell(view: View): ColumnBase {
        return TransactionViewHolder(view)
    }

    class TransactionViewHolder(
            view: View,
            val date: TextView = BaseUIUtil.findTextView(view, R.id.date),
            val time: TextView = BaseUIUtil.findTextView(view, R.id.time),
            val status: TextView = BaseUIUtil.findTextView(view, R.id.status),
            val mainDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
            val secondaryDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
            val separatorView: View? = view.findViewById(R.id.impact_orders_separator)) : ColumnBase(view) {

        override fun updateCell(position: Int, item: ListItem?) {
            bindItem(position, item as? DataPair)
        }

        override fun updateValue(item: ListItem?) {
            bindEmpty(item as? DataPair)
        }

        private fun bindItem(position: Int, item: DataPair?) {
            // The separator is hidden on the first row only.
            BaseUIUtil.setVisibleAll(position != 0, separatorView)
            if (item != null) {
                // A pair without a transaction throws here; a null item skips binding and leaves
                // the recycled views as they were.
                val transactionItem = item.primary!!
                val library = item.secondary
                val carbonFactor = library?.offsetTypes()?.get(transactionItem.offsetType())
                if (transactionItem.offsetType() != "OTHER" && carbonFactor != null) {
                    val resId = carbonFactor.nameResId()!!
                    val amount = AndroidResources.getString(resId)
                    // Number of offset units contained in the transaction's tons
                    val calculatedAmount = BigDecimal(transactionItem.tons().toString()).divide(BigDecimal(carbonFactor.tonsPerUnit().toString()), 3, RoundingMode.HALF_DOWN).toBigInteger()
                    // With 5 units, left-to-right gives "(x5)" after the name; right-to-left gives
                    // "(5x)" before it.
                    val cartons = "(${if (BaseUIUtil.isRtlLayout()) "${calculatedAmount}x)" else "x${calculatedAmount})"}"
                    val description = if (BaseUIUtil.isRtlLayout()) "${cartons} ${amount}" else "${amount} ${cartons}"
                    val status = TransactionStatus.fromCode(transactionItem.statusCode())
                    // Only the bracketed count is colored, using the status icon color; an unknown
                    // status code throws at the !!.
                    mainDescription.text = TransactionStatusStyles.colorSubstring(getViewContext(), description, cartons, status!!.iconColor)
                    secondaryDescription.text = AndroidResources.getFormattedString(R.string.AMOUNT_WITH_CURRENCY_AND_TONS, transactionItem.amountText(), transactionItem.tons())
                } else {
                    // Used when there is no library or matching factor, or when the type is
                    // "OTHER".
                    mainDescription.text = AndroidResources.getFormattedString(R.string.OFFSET_X_T_OF_CO2, transactionItem.tons())
                    secondaryDescription.text = transactionItem.amountText()
                }

                date.text = DateFormats.monthDayFormat.format(transactionItem.date())
                time.text = DateFormats.timeOnlyFormat.format(transactionItem.date())
                // The status here is the TextView field, because the local status from the branch
                // above is out of scope.
                TransactionStatusStyles.bindStatus(status, transactionItem.statusCode())
                status.visibility = View.VISIBLE
            }
        }

        private fun bindEmpty(item: DataPair?) {

        }
    }
}
