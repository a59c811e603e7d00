/*
 * Shows the contract symbol line for each row, left-aligned under a ResourceStrings header.
 * SymbolCell takes the base text and the eligibility inputs from the row's Record when there is
 * one and from the DetailItem itself otherwise. It optionally appends a small summary via
 * OrderPolicy, then writes the row subtitle to a status view.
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
import app.shared.ui.table.SymbolExchangeViewHolder
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.tablemodel.ListItem
import app.tablemodel.RecordProvider
import utils.MessageUtils

class SymbolColumn(identifier: String, weight: Int) : Column(identifier, weight, Gravity.START, R.id.COLUMN_0, ResourceStrings.resourceString) {

    override fun getValueText(): String = ResourceStrings.resourceString

    init {
        setActionId(R.layout.impact_contract_and_addinfo)
        defaultIndex = R.layout.impact_symbol_header_cell
    }

    override fun bindHeader(headerView: TextView?) {
        if (headerView != null) {
            headerView.text = headerText
            headerView.gravity = gravity
        }
    }

    override fun createCell(view: View?): ColumnBase = SymbolCell(view)

    class SymbolCell(val rowView: View?) : SymbolExchangeViewHolder(rowView) {
        val extPosView: TextView? = rowView?.findViewById(R.id.ext_pos_holder)

        override fun updateValue(row: ListItem) {
            // Selected rows and rows that are not DetailItems take the else branch: empty symbol
            // text and an untouched status view.
            if (row is DetailItem && !row.isSelected()) {
                val detail = row
                val record = if (row is RecordProvider) row.record() else null
                var istring: CharSequence
                if (record != null && record is Record) {
                    // A non-null backend symbol replaces the detail text as the base of the line.
                    istring = if (record.impactBackendSymbol() != null) record.impactBackendSymbol() else detail.getDetailText()
                    if (OrderPolicy.checkEligibility(record.getShowExchange(), detail.getHeader(), detail.getName(), record.getExchangeInfo(), record.getPaxosName(), record.getDisplayCaption(), row.hasLegs()))
                        istring = OrderPolicy.combineWithSmallSecondPart(rowView?.context, istring, detail.getSummary(rowView?.context))
                } else {
                    // Without a Record the check runs with true for showing the exchange and no
                    // exchange info. The detail's subtitle and caption stand in for the record's
                    // values.
                    istring = detail.getDetailText()
                    if (OrderPolicy.checkEligibility(true, detail.getHeader(), detail.getName(), null, detail.getSubtitle(), detail.getCaption(), row.hasLegs()))
                        istring = OrderPolicy.combineWithSmallSecondPart(rowView?.context, istring, detail.getSummary(rowView?.context))
                }
                extPosView?.let { it -> BaseUIUtil.setStatusText(it, detail.subtitle) }
                setSymbolText(MessageUtils.nullToEmpty(istring))
            } else setSymbolText("")
        }
    }
}
