/*
 * Shows the symbol text for recently used contracts, left-aligned under a header taken from
 * ResourceStrings unless a name is passed in. Each RecentSymbolCell reads a non-selected
 * DetailItem and its Record, builds the symbol line with OrderPolicy, and writes the row's
 * subtitle into an extra status view.
 */
package app.contract4

import android.view.Gravity
import android.view.View
import android.widget.TextView
import control.Record
import resources.ResourceStrings
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.DetailItem
import app.shared.ui.table.RecordColumn2
import app.shared.ui.table.SymbolExchangeViewHolder
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.tablemodel.ListItem
import text.CoreUtils

class RecentSymbolColumn(columnId: String, weight: Int, columnName: String) : Column(columnId, weight, Gravity.START, R.id.COLUMN_0, columnName) {

    override fun getValueText(): String = ResourceStrings.resourceString

    /**
     * The two-argument form uses the same ResourceStrings value for the header that getValueText
     * returns.
     */
    constructor(columnId: String, weight: Int) : this(columnId, weight, ResourceStrings.resourceString)

    init {
        setActionId(R.layout.impact_recent_contract_and_addinfo)
        defaultIndex = R.layout.impact_symbol_header_cell
    }

    override fun bindHeader(headerView: TextView?) {
        if (headerView != null) {
            headerView.text = headerText
            headerView.gravity = gravity
        }
    }

    override fun createCell(view: View?): ColumnBase = RecentSymbolCell(view)

    class RecentSymbolCell(val rowView: View?) : SymbolExchangeViewHolder(rowView) {
        val extPosView = rowView?.findViewById<TextView?>(R.id.ext_pos_holder)

        override fun updateValue(row: ListItem) {
            if (row is DetailItem && !row.isSelected()) {
                val detail = row
                val record = RecordColumn2.getRecord(row)
                val istring = detail.getDetailText()

                // Only rows whose record is a Record reach OrderPolicy; the rest skip the
                // eligibility check and show the sanitized detail text alone. When eligible, the
                // summary is appended as a smaller second part.
                if (record is Record && OrderPolicy.checkEligibility(record.getShowExchange(), detail.getHeader(), detail.getName(), record.getExchangeInfo(), record.getPaxosName(), record.getDisplayCaption(), detail.hasLegs()))
                    setSymbolText(OrderPolicy.combineWithSmallSecondPart(rowView?.context, istring, detail.getSummary(rowView?.context)))
                else setSymbolText(CoreUtils.sanitize(istring))
                extPosView?.also { e -> BaseUIUtil.setStatusText(e, detail.getSubtitle()) }
            } else setSymbolText("")
        }
    }
}
