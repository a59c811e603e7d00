/*
 * Defines a sortable portfolio column whose cells show an instrument's name, description and
 * symbol. The column sorts by string order, picks its cell layout from
 * AllowedFeatures.isNonStandardBuild(), and reports one width field. When a row is bound, each
 * ViewHolder writes the description into the symbol view on the UI thread and puts the row's
 * symbol as status text into descriptionView. It then sets wrap width, shows the add-info layout
 * and hides the currency flag. Its display text gains the exchange when OrderPolicy finds the row
 * eligible, and subclasses can override bindDescription and updateIconVisibility.
 */
package app.partition.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.contract2.ContractDescriptor
import control.AllowedFeatures
import app.flags.MarketDataField
import portfolio.PortfolioItem
import resources.ResourceStrings
import app.activity.portfolio.PortfolioInstrumentColumn
import sab.gt.app.R
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.ContractAddInfoCellLayout
import app.shared.ui.table.WidthsProvider
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.sorting.ValueComparator
import text.CoreUtils

open class SymbolHeaderCell(title: String?, sortColumn: Int) :
    PortfolioInstrumentColumn(
        title, sortColumn, R.layout.impact_symbol_header_cell,
        if (AllowedFeatures.isNonStandardBuild()
        ) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo,
        ResourceStrings.resourceString
    ), WidthsProvider {
    init {
        setSortOrder(ValueComparator.STRING_ORDER)
    }

    override fun getWidths(): Array<Int>? {
        return arrayOf(
            MarketDataField.FieldId470,
        )
    }

    override fun bindHeader(tf: TextView?) {
        if (tf != null) {
            tf.text = headerText
            tf.gravity = getGravity()
        }
    }

    override fun createCell(cellView: View): ColumnBase {
        return ViewHolder(cellView)
    }

    open inner class ViewHolder(view: View): InstrumentCellRenderer(view) {
        private val itemView: View

        /**
         * The lookups return null when the selected layout lacks the id, which is why these fields
         * are nullable.
         */
        private val descriptionView: TextView?
        val addInfoLayout: ContractAddInfoCellLayout?
        val currencyFlag: ImageView?

        init {
            itemView = view
            descriptionView = view.findViewById(R.id.ext_pos_holder)
            addInfoLayout = view.findViewById(R.id.icon)
            currencyFlag = view.findViewById(R.id.currency_flag)
        }

        /**
         * Null or empty text hides the view instead of leaving a blank line; otherwise the view is
         * shown with the requested line mode.
         */
        private fun applyDescription(descr: String?, descriptionTf: TextView, singleLine: Boolean) {
            if (CoreUtils.isNotEmpty(descr)) {
                descriptionTf.visibility = View.VISIBLE
                descriptionTf.setSingleLine(singleLine)
                descriptionTf.text = descr
            } else {
                descriptionTf.visibility = View.GONE
            }
        }

        /**
         * The base version ignores the row: the add-info layout is shown when present and the
         * currency flag is hidden.
         */
        open fun updateIconVisibility(pRow: PortfolioItem) {
            if (addInfoLayout != null) {
                BaseUIUtil.setVisibleOrGone(addInfoLayout, true)
            }
            BaseUIUtil.setVisibleOrGone(currencyFlag, false)
        }

        fun showDescriptionOnUi(descr: String?, descriptionTf: TextView, singleLine: Boolean) {
            // If the context is not an Activity, the description is never applied and the view
            // keeps its previous text and visibility.
            val activity = getContext() as? Activity
            if (activity != null) {
                activity.runOnUiThread(
                    Runnable {
                        applyDescription(
                            descr, descriptionTf, singleLine
                        )
                    })
            }
        }

        override fun getDisplayText(pRow: PortfolioItem): CharSequence {
            val cn = super.getDisplayText(pRow)
            // A missing position or descriptor string counts as no legs.
            val hasLegs = pRow.position?.descriptorString?.let { ContractDescriptor(it).hasLegs() } ?: false
            // OrderPolicy's parameters in order: routed (unknown here: the default), the position's
            // exchange, sec type, currency, no issuer alias, no book name, and whether it has legs.
            val exchange = pRow.position?.exchange
            if (OrderPolicy.checkEligibility(
                    null,
                    exchange,
                    pRow.secType?.getCode(),
                    pRow.position?.currency,
                    null,
                    null,
                    hasLegs
                )) {
                // Eligible rows append the exchange after the name in a smaller second part (as
                // the contract cells add it only when OrderPolicy allows); others show the base text.
                return OrderPolicy.combineWithSmallSecondPart(itemView.context, cn, exchange)
            } else {
                return cn
            }
        }

        override fun onRowBound(pRow: PortfolioItem) {
            // The description step is skipped when there is no symbol view; descriptionView gets
            // the symbol directly, not through the UI-thread post used for the description.
            val tf = getSymbolView()
            if (tf != null) {
                bindDescription(pRow, tf)
            }
            val symbol = pRow.symbol
            if (descriptionView != null) {
                BaseUIUtil.setStatusText(descriptionView, symbol)
            }
            // This passes true when there is no descriptionView or the symbol is empty; a row with
            // a non-empty symbol and a descriptionView passes false.
            BaseUIUtil.setWrapWidth(
                getTextView(),
                descriptionView == null || CoreUtils.isEmpty(symbol)
            )
            updateIconVisibility(pRow)
        }

        /**
         * Example: an empty description with a secondaryLabel present shows the label on one line,
         * while a non-empty description is shown and may wrap. If both are empty, the view is
         * hidden.
         */
        open fun bindDescription(pRow: PortfolioItem, descriptionTf: TextView) {
            val description = pRow.description
            if (CoreUtils.isEmpty(description)) {
                showDescriptionOnUi(pRow.position?.secondaryLabel, descriptionTf, true)
            } else {
                showDescriptionOnUi(description, descriptionTf, false)
            }
        }
    }
}
