/*
 * Renders a watch column whose cells show only a "more" icon. The icon's background is highlighted
 * or plain, as chosen when the column is built.
 */
package app.partition.ui

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import app.tablemodel.ListItem
import control.Control
import portfolio.IPortfolioRow
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase

class WatchColumn(tag: String?, weight: Int, val isHighlighted: Boolean) : Column(tag, weight, Gravity.CENTER, R.id.COLUMN_1, AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH))
{
    override fun createCell(view: View?): ColumnBase
    {
        return WatchCell(view, isHighlighted)
    }
    
    override fun getValueText(): String
    {
        return AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
    }
    
    override fun bindHeader(view: TextView?)
    {
        if (view != null) {
            view.text = headerText
            view.gravity = gravity
        }
    }
    
    class WatchCell(view: View?, val isHighlighted: Boolean) : ColumnBase(view)
    {
        val moreIcon: ImageView?
        
        init
        {
            moreIcon = view?.findViewById(R.id.MORE)
        }
        
        /**
         * The cast throws for rows that are not IPortfolioRow. The icon shows only when the cache
         * manager has loaded and the row's position exists and is not a summary. Unlike the market
         * value column, no impact-only check applies.
         */
        override fun updateValue(row: ListItem?)
        {
            val portfolioRow = row as IPortfolioRow
            if (moreIcon != null) {
                val isToday = Control.getInstance().getCacheManager().isLoaded()
                val position = if (isToday) portfolioRow.position() else null
                moreIcon.visibility = if (isToday && position != null && !position.isSummary()) View.VISIBLE else View.GONE
            }
            // The background is set even while the icon is hidden, so it is already right when the
            // icon reappears.
            moreIcon?.setBackgroundResource(if (isHighlighted) R.drawable.impact_quotes_more_bg_for_pp else R.drawable.impact_quotes_more_bg)
        }
    }
    
    init
    {
        setActionId(R.layout.impact_column_more_cell)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }
}
