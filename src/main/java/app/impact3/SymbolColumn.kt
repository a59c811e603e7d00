/*
 * Defines the symbol column. Each cell shows a DetailItem's symbol, an optional subtitle and a
 * position, and the column supplies the sanitized symbol as its detail value. Selected rows and
 * non-DetailItem rows are blanked in the cell and give null as their detail value. The cell layout
 * depends on whether the build is non-standard, and sorting uses the string comparator.
 */
package app.impact3

import android.view.Gravity
import android.view.View
import android.widget.TextView
import control.AllowedFeatures
import control.Record
import app.flags.MarketDataField
import resources.ResourceStrings
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.DetailItem
import app.shared.ui.table.DetailValueProvider
import app.shared.ui.table.RecordColumn2
import app.shared.ui.table.SymbolExchangeViewHolder
import app.shared.ui.table.WidthsProvider
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.sorting.ValueComparator
import app.tablemodel.ListItem
import text.CoreUtils

class SymbolColumn(key: String?, columnId: Int) : Column(
    key,
    columnId,
    Gravity.START,
    R.id.COLUMN_0,
    *arrayOf<String>(ResourceStrings.resourceString)
), DetailValueProvider, WidthsProvider {
    class SymbolCell(view: View?) : SymbolExchangeViewHolder(view) {
        /**
         * Kept for looking up child views and context; it is null when the holder has no view.
         */
        private val cellView: View? = view

        /**
         * Both optional views are looked up once and stay null if the layout lacks them.
         */
        private val extPosHolder: TextView? =
            if (this.cellView != null) this.cellView.findViewById(R.id.ext_pos_holder) else null
        private val positionText: TextView? =
            if (this.cellView != null) this.cellView.findViewById(R.id.pos_text) else null

        override fun updateValue(row: ListItem) {
            if (row is DetailItem && !row.isSelected) {
                val symbol = row.getDetailText()
                var text: CharSequence
                val til = RecordColumn2.getRecord(row)
                val record = til as? Record

                // For an eligible Record, the symbol is combined with the row's summary through
                // combineWithSmallSecondPart. Otherwise only the sanitized symbol is shown.
                if (record != null && OrderPolicy.isRecordEligible(record)) {
                    text = OrderPolicy.combineWithSmallSecondPart(
                        this.cellView?.context,
                        symbol,
                        row.getSummary(this.viewContext)
                    )
                    this.setSymbolText(text)
                } else {
                    text = CoreUtils.sanitize(symbol)
                    this.setSymbolText(text)
                }
                val header = row.getSubtitle()

                if (this.extPosHolder != null) {
                    BaseUIUtil.setStatusText(this.extPosHolder, header)
                }

                if (this.positionText != null) {
                    if (record != null) {
                        // The position text is visible only when the record has a contract; rows
                        // without a record hide it.
                        BaseUIUtil.setVisibleOrGone(this.positionText, record.hasContract())
                        this.positionText.text = record.position()
                    } else {
                        this.positionText.visibility = View.GONE
                    }
                }

                // True when there is no subtitle holder or the subtitle is empty. For example, an
                // empty subtitle passes true to setWrapWidth for the symbol view.
                val position = this.extPosHolder == null || CoreUtils.isEmpty(header)
                BaseUIUtil.setWrapWidth(this.symbolView, position)
            } else {
                // Only the symbol text is cleared here; the subtitle and position views keep
                // whatever they showed before.
                this.setSymbolText("")
            }
        }
    }

    init {
        actionId =
            if (AllowedFeatures.isNonStandardBuild())
                R.layout.global_market_data_contract_and_addinfo
            else
                R.layout.impact_market_data_contract_and_addinfo
        setDefaultIndex(R.layout.impact_symbol_header_cell)
        sortOrder = ValueComparator.STRING_ORDER
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.setText(headerText)
            view.gravity = gravity
        }
    }

    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.FieldId470, MarketDataField.FieldId10)
    }

    /**
     * Returns the same resource string that is used as the header text.
     */
    override fun getValueText(): String? {
        return ResourceStrings.resourceString
    }

    override fun getDetailValue(tableRow: ListItem): Any? {
        val detailItem = tableRow as? DetailItem

        // Follows the cell's rule: selected rows and non-DetailItem rows have no detail value.
        if (detailItem == null || tableRow.isSelected) {
            return null
        }

        // Returns the sanitized detail text as a String.
        return StringBuilder(CoreUtils.sanitize(detailItem.getDetailText())).toString()
    }

    override fun createCell(view: View?): ColumnBase {
        return SymbolCell(view)
    }
}
