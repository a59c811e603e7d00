/*
 * Shows a position's market value centered in the portfolio table. The value is set in italics
 * when the row is stale, and a "more" icon appears beside it under the conditions in updateCell.
 * MarketValueCell reads the value through the column's portfolioText and takes the icon from the
 * cell layout's MORE view.
 */
package app.partition.ui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import app.portfolio.columns.TextColumn
import app.tablemodel.ListItem
import control.AllowedFeatures
import control.Control
import control.Record
import portfolio.IPortfolioRow
import portfolio.Position
import sab.gt.app.R
import text.CoreUtils

class MarketValueColumn(tag: String?, weight: Int) : TextColumn(tag, -1, weight, Gravity.CENTER, R.id.COLUMN_2, AndroidResources.getString(R.string.MKT_VALUE))
{
    class MarketValueCell(view: View?, val column: MarketValueColumn, weight: Int) : TextColumn.CellHolder(view, R.id.TEXT, weight)
    {
        val moreIcon: ImageView?
        
        init
        {
            moreIcon = view?.findViewById(R.id.MORE)
        }
        
        override fun textFor(position: Position?): String
        {
            return if (position != null) column.portfolioText(position) else ""
        }
        
        /**
         * A blank value clears the text and leaves the typeface alone. A non-blank value rebuilds
         * the typeface from the current one, so stale rows turn italic and fresh rows return to
         * normal.
         */
        override fun updateCell(position: Int, tableRow: ListItem)
        {
            val mktValue = getValue(tableRow)
            if (CoreUtils.isNotBlank(mktValue)) {
                getValueView().setText(mktValue)
                val row = TextColumn.portfolioOf(tableRow)
                getValueView().setTypeface(Typeface.create(getValueView().getTypeface(), if (row.isStale()) Typeface.ITALIC else Typeface.NORMAL))
            } else {
                getValueView().setText("")
            }
            
            if (tableRow is IPortfolioRow) {
                if (moreIcon != null) {
                    // The more icon shows only when the cache manager has loaded, impact-only
                    // features are in force, and the row's position exists and is not a summary.
                    // Any other case hides it.
                    val isToday = Control.getInstance().getCacheManager().isLoaded() && AllowedFeatures.isImpactOnly()
                    val rowPosition = if (isToday) (tableRow as IPortfolioRow).position() else null
                    moreIcon.visibility = if (rowPosition != null && !rowPosition.isSummary()) View.VISIBLE else View.GONE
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
    
    override fun createCellHolder(view: View?): TextColumn.CellHolder
    {
        return MarketValueCell(view, this, getWeight())
    }
    
    override fun portfolioText(position: Position): String
    {
        return position.marketValue
    }
    
    override fun recordText(record: Record): String
    {
        return record.marketValue()
    }
    
    /**
     * Returns no market-data fields for this column, unlike the other columns here.
     */
    override fun getWidths(): Array<Int>
    {
        return arrayOf()
    }
    
    /**
     * Passes the privacy cell layout to setActionId and the shared header layout to
     * setDefaultIndex.
     */
    init
    {
        setActionId(R.layout.impact_privacy_column_cell)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }
}
