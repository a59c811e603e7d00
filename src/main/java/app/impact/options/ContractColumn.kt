/*
 * Renders the contracts column of a portfolio table. The header cell shows the column's header
 * text and gravity. Each cell holder shows the position's display name as its main text, and puts
 * the row's symbol into an optional secondary view when the layout has one.
 */
package app.impact.options

import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import portfolio.PortfolioItem
import app.activity.portfolio.PortfolioInstrumentColumn
import sab.gt.app.R
import app.shared.ui.table.ColumnBase
import app.shared.util.BaseUIUtil
import text.CoreUtils

internal class ContractColumn(label: String, weight: Int) :
    PortfolioInstrumentColumn(label, weight, R.layout.impact_symbol_header_cell, R.layout.impact_contract_and_addinfo_zigzag, AndroidResources.getString(R.string.CAPITAL_CONTRACTS)) {

    override fun bindHeader(v: TextView?) {
        if (v != null) {
            v.text = headerText
            v.gravity = gravity
        }
    }

    override fun createCell(view: View): ColumnBase {
        return ContractHolder(view)
    }

    internal inner class ContractHolder(view: View) : InstrumentCellRenderer(view) {
        val extPosView: TextView?

        init {
            extPosView = view.findViewById(R.id.ext_pos_holder)
        }

        override fun getDisplayText(pRow: PortfolioItem): CharSequence? {
            return pRow.position?.displayName
        }

        override fun onRowBound(pRow: PortfolioItem) {
            val symbol = pRow.symbol
            if (extPosView != null) {
                BaseUIUtil.setStatusText(extPosView, symbol)
            }
            // The flag is true when no symbol line will show, either because the layout has no
            // secondary view or because the symbol is empty.
            BaseUIUtil.setWrapWidth(textView, extPosView == null || CoreUtils.isEmpty(symbol))
        }
    }
}
