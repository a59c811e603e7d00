/*
 * Shows a position's value above its quantity in one double-line cell of the portfolio table.
 * ValueQuantityCell takes the value from the column's portfolioText and the quantity from
 * getQuantityText, and colors both lines alike. It sets a spoken description when an accessibility
 * service is on. The header carries a matching value/quantity description.
 */
package app.partition.ui

import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.flags.MarketDataField
import app.portfolio.columns.TextColumn
import app.tablemodel.ListItem
import control.Control
import control.Record
import portfolio.Position
import sab.gt.app.R
import app.shared.ui.table.AdjustableTextView
import app.shared.ui.table.CellDecorations
import app.shared.ui.table.ColorizedColumn
import app.shared.util.AccessibilityUtils
import text.CoreUtils
import zalbevio.ZalbeVio
import zalbevio.ZalbeVioType

class ValueQuantityColumn(tag: String?, weight: Int) : TextColumn(tag, weight, R.id.COLUMN_1, AndroidResources.getString(R.string.IMPACT_VALUE_POS))
{
    class ValueQuantityCell(view: View?, val column: ValueQuantityColumn, weight: Int) : TextColumn.CellHolder(view, R.id.text1, weight)
    {
        val rowView: View?
        val valueView3: AdjustableTextView?
        val quantityView: AdjustableTextView?
        
        init
        {
            rowView = view
            
            valueView3 = view?.findViewById(R.id.text1)
            quantityView = view?.findViewById(R.id.text2)
        }
        
        override fun textFor(position: Position?): String
        {
            return if (position != null) column.portfolioText(position) else ""
        }
        
        /**
         * Builds the spoken text as value label, value, quantity label and quantity, separated by
         * spaces.
         */
        fun getDescription(row: ListItem): String
        {
            return AndroidResources.getString(R.string.POSITION_VALUE) + " " + getValue(row) + " " + AndroidResources.getString(R.string.POSITION_QUANTITY) + " " + getQuantityLabel(row)
        }
        
        /**
         * Returns an empty string when the row has no portfolio position.
         */
        fun getQuantityLabel(row: ListItem): String?
        {
            val position = TextColumn.portfolioOf(row)
            return if (position != null) column.getQuantityText(position) else ""
        }
        
        override fun updateCell(position: Int, tableRow: ListItem)
        {
            // Both lines use the same adjusted color, derived from the row's value type. Pips are
            // applied to the value view before its text is set.
            val valueType = getValueType(tableRow)
            val color = getAdjustedColor(tableRow, valueType)
            
            CellDecorations.applyPips(ColorizedColumn.asGroupColumn(tableRow), valueView3, getValue(tableRow))
            valueView3?.setTextColor(color)
            quantityView?.setTextColor(color)
            
            valueView3?.setText(CoreUtils.sanitize(getValue(tableRow)))
            quantityView?.setText(CoreUtils.sanitize(getQuantityLabel(tableRow)))
            
            // The content description is set only while an accessibility service is enabled.
            // Otherwise the view keeps whatever description it had before.
            if (AccessibilityUtils.hasEnabledAccessibilityService(rowView?.context)) {
                rowView?.contentDescription = getDescription(tableRow)
            }
        }
    }
    
    override fun bindHeader(view: TextView?)
    {
        if (view != null) {
            view.text = headerText
            view.gravity = gravity
            AccessibilityUtils.postColumnDelegate(view)
            view.contentDescription = AndroidResources.getString(R.string.POSITION_VALUE) + "/" + AndroidResources.getString(R.string.POSITION_QUANTITY)
        }
    }
    
    override fun createCellHolder(view: View?): TextColumn.CellHolder
    {
        return ValueQuantityCell(view, this, getWeight())
    }
    
    /**
     * Starts from the market value. If the common portfolio has a holderId, that id is prefixed;
     * if not, the currency code is appended. For the value "1,250.00", holderId "A1" gives
     * "A11,250.00". With no holderId and currency "USD" the result is "1,250.00 USD". A null
     * market value gives an empty string.
     */
    override fun portfolioText(position: Position): String
    {
        var value = ""
        val marketValue = position.marketValue
        if (marketValue != null) {
            value = marketValue
            val portfolio: ZalbeVio? = Control.getInstance().getPortfolioByType(ZalbeVioType.COMMON)
            val accountId = portfolio?.holderId
            
            if (accountId != null) {
                value = accountId + value
            } else {
                val cur = position.currencyCode()
                if (cur != null) {
                    value = "$value $cur"
                }
            }
        }
        return value
    }
    
    override fun getWidths(): Array<Int>
    {
        return arrayOf(MarketDataField.FieldId11, MarketDataField.FieldId45, MarketDataField.FieldId162)
    }
    
    override fun recordText(record: Record): String
    {
        return record.marketValue()
    }
    
    /**
     * Quantity is read only from positions. Records supply just the market value, through
     * recordText.
     */
    fun getQuantityText(position: Position): String?
    {
        return position.quantity
    }
    
    /**
     * Uses the double-line cell layout, which holds the text1 and text2 views that the cell looks
     * up.
     */
    init
    {
        setActionId(R.layout.impact_column_cell_double)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }
}
