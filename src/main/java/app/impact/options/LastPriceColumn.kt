/*
 * Shows the last price, with the moneyness text beneath it, and colors that second line by whether
 * it reads "ITM". LastPriceColumn supplies the price from either a Position or a Record, and
 * supplies the moneyness from the Position. LastPriceCell writes both lines into a double-text
 * layout and applies pip decoration to the price.
 */
package app.impact.options

import android.view.View
import android.widget.TextView
import app.portfolio.columns.TextColumn
import app.compat.AndroidResources
import control.Record
import app.flags.MarketDataField
import portfolio.Position
import sab.gt.app.R
import app.shared.ui.table.AdjustableTextView
import app.shared.ui.table.CellDecorations
import app.shared.ui.table.ColorizedColumn
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import text.CoreUtils

/*
 * Column showing the last price, with the position's "ITM" state colored below it.
 */
class LastPriceColumn(key: String?, id: Int) :
    TextColumn(key, id, R.id.COLUMN_1, *arrayOf(AndroidResources.getString(R.string.LAST))) {

    /**
     * Uses R.id.text1 as the value view and also keeps direct references to text1 and text2.
     */
    class LastPriceCell(
        view: View?,
        @JvmField val column: LastPriceColumn,
        width: Int
    ) : TextColumn.CellHolder(view, R.id.text1, width) {

        @JvmField
        val primaryText: AdjustableTextView? =
            view?.findViewById(R.id.text1)

        @JvmField
        val secondaryText: AdjustableTextView? =
            view?.findViewById(R.id.text2)

        override fun textFor(p: Position?): String? {
            return if (p != null) column.portfolioText(p) else ""
        }

        /**
         * Pips are applied to the primary view before its text is set. The secondary color comes
         * from a sign string: exactly "ITM" passes "1", and anything else, including "" or a null
         * detail, passes "-1".
         */
        override fun updateCell(position: Int, tableRow: ListItem) {
            CellDecorations.applyPips(
                ColorizedColumn.asGroupColumn(tableRow),
                primaryText,
                getValue(tableRow)
            )
            primaryText?.text = CoreUtils.sanitize(getValue(tableRow))
            secondaryText?.setTextColor(
                BaseUIUtil.getValueTextColorRes(
                    if ((getDetailText(tableRow) == "ITM")) "1" else "-1",
                    viewContext
                )
            )
            secondaryText?.text = CoreUtils.sanitize(getDetailText(tableRow))
        }

        /**
         * Returns the position's moneyness, or "" when the row has no Position.
         */
        fun getDetailText(tableRow: ListItem?): String? {
            val p = TextColumn.portfolioOf(tableRow)
            return if (p != null) column.getPositionDetailText(p) else ""
        }
    }

    init {
        setActionId(R.layout.impact_column_cell_double)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.text = this.headerText
            view.gravity = this.gravity
        }
    }

    override fun createCellHolder(cellView: View?): TextColumn.CellHolder {
        return LastPriceCell(cellView, this, this.weight)
    }

    override fun portfolioText(p: Position): String? {
        return p.lastPrice()
    }

    override fun getWidths(): Array<Int?> {
        // LAST_PRICE feeds the primary line and MONEYNESS feeds the detail line.
        return arrayOf<Int?>(MarketDataField.LAST_PRICE, MarketDataField.MONEYNESS)
    }

    /**
     * The Record path supplies only the price. Moneyness is read only through a Position.
     */
    override fun recordText(r: Record): String? {
        return r.lastPrice()
    }

    fun getPositionDetailText(p: Position): String? {
        return p.moneyness()
    }
}
