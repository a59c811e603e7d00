/*
 * Renders the market-data icons column of the portfolio table. Each cell shows an effect icon
 * built from the position's market-data icon text, a flag icon from its alternate icon text, and a
 * status indicator level. The column supplies no text cell holder. It creates IconsCell instead,
 * which reads these values through the column's portfolioText and getAltText.
 */
package app.partition.ui

import portfolio.IPortfolioRow
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.flags.MarketDataField
import app.impact3.MarketDataIconsColumn
import app.portfolio.columns.TextColumn
import app.tablemodel.ListItem
import control.Record
import portfolio.Position
import sab.gt.app.R
import app.shared.ui.component.MeasureInvalidatable
import app.shared.ui.table.ColumnBase
import app.shared.util.BaseUIUtil

/**
 * The header text is empty, so bindHeader leaves the header blank.
 */
class ImpactPortfolioMktDataIconsColumn : TextColumn("no", -1, 95, Gravity.START, R.id.COLUMN_0, "")
{
    class IconsCell(view: View?, column: ImpactPortfolioMktDataIconsColumn) : MarketDataIconsColumn.MarketDataIconsCell(view, column)
    {
        override fun updateValue(row: ListItem?)
        {
            // The cast throws for rows that are not IPortfolioRow; a null position leaves the
            // cell untouched.
            val position = (row as IPortfolioRow).position()
            if (position != null) {
                val hasEffectIcon = setEffectIcon((column as ImpactPortfolioMktDataIconsColumn).portfolioText(position))
                val alt = column.getAltText(position)
                // The flag icon is set on every update, whether or not the effect icon changed.
                val isAnyIcon = setFlagIcon(alt) || hasEffectIcon
                val status = BaseUIUtil.getPortfolioStatus(position, true)
                val indicatorChanged = setIndicatorLevel(status)
                // Measuring is redone only when some icon is present or the indicator level
                // changed. A row with no icons and an unchanged level keeps its cached measure.
                if (isAnyIcon || indicatorChanged) {
                    val panel: MeasureInvalidatable? = indicatorPanel
                    panel?.invalidateMeasureCache()
                }
            }
        }
    }
    
    override fun bindHeader(view: TextView?)
    {
        if (view != null) {
            view.text = headerText
            view.gravity = gravity
        }
    }
    
    /**
     * Returns no text holder; the cell for this column comes from createCell.
     */
    override fun createCellHolder(view: View?): TextColumn.CellHolder?
    {
        return null
    }
    
    override fun createCell(view: View?): ColumnBase
    {
        return IconsCell(view, this)
    }
    
    override fun portfolioText(position: Position): String?
    {
        return position.mktDataIcons()
    }
    
    override fun getWidths(): Array<Int>
    {
        return arrayOf(MarketDataField.FieldId448, MarketDataField.FieldId450)
    }
    
    /**
     * Records give their market-data icon text. Alternate icon text is read only from positions,
     * through getAltText.
     */
    override fun recordText(record: Record): String?
    {
        return record.marketDataIcons()
    }
    
    fun getAltText(position: Position): String?
    {
        return position.altIcon()
    }
}
