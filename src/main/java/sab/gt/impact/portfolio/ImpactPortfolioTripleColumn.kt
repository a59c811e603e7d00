/*
 * Shows a toggleable portfolio table column: each cell holds one of three position values, picked
 * by selectedIndex (last price, today's P&L or total P&L), with a percent value beneath it.
 * portfolioText and getColumnValue give the top and bottom text for a position.
 * TripleColumnViewHolder.updateCell takes the top text from getValue and the bottom text from
 * getValueText, colors each line and writes both into two AdjustableTextViews. headerText2 and
 * percentHeader follow the same index and feed the spoken content description, which stands in for
 * the two child views in accessibility.
 */
package sab.gt.impact.portfolio

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.portfolio.columns.TextColumn
import app.compat.AndroidResources
import app.config.AppServices
import control.Record
import app.flags.MarketDataField
import portfolio.Position
import sab.gt.app.R
import app.shared.ui.table.AdjustableTextView
import app.shared.ui.table.CellDecorations
import app.shared.ui.table.ColorizedColumn
import app.shared.util.AccessibilityUtils
import sab.gt.shared.util.accessibility.PausedMarketDataAccessibilityDelegate
import app.tablemodel.ListItem
import text.CoreUtils

/**
 * The three header strings passed to TextColumn are in the same order as selectedIndex 0, 1 and 2
 * in portfolioText, headerText2 and getColumnValue.
 */
class ImpactPortfolioTripleColumn(
    tag: String,
    weight: Int,
) : TextColumn(
    tag,
    100,
    weight,
    R.id.COLUMN_1,
    *arrayOf(
        AndroidResources.getString(R.string.IMPACT_LAST_CHANGE_PERC),
        AndroidResources.getString(R.string.IMPACT_TODAYS_PNL),
        AndroidResources.getString(R.string.IMPACT_TOTAL_PNL)
    )
) {
    init {
        setActionId(R.layout.impact_column_cell_double)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    override fun bindHeader(view: TextView?) {
        view?.text = headerText
        view?.gravity = gravity
    }

    /**
     * The list is fixed and does not change with selectedIndex.
     */
    override fun getWidths(): Array<Int> {
        return arrayOf(
            MarketDataField.FieldId0,
            MarketDataField.FieldId2,
            MarketDataField.FieldId54,
            MarketDataField.FieldId231,
            MarketDataField.FieldId47,
            MarketDataField.FieldId57
        )
    }

    /**
     * Any selectedIndex outside 0..2 gives an empty string rather than failing.
     */
    override fun portfolioText(position: Position) =
        when (selectedIndex) {
            0 -> position.lastPrice
            1 -> position.dailyPnl
            2 -> position.unrealizedPnl
            else -> ""
        }

    override fun isToggleable() = true

    /**
     * Rows backed by a Record rather than a Position show no text in this column.
     */
    override fun recordText(record: Record) = ""

    override fun createCellHolder(view: View?) = TripleColumnViewHolder(view, this, weight)

    class TripleColumnViewHolder(view: View?, val column: ImpactPortfolioTripleColumn, weight: Int) :
        TextColumn.CellHolder(view, R.id.text1, weight) {
        val itemView: View? = view
        val primaryText = itemView?.findViewById<AdjustableTextView>(R.id.text1)
        val secondaryText = itemView?.findViewById<AdjustableTextView>(R.id.text2)

        init {
            itemView?.isFocusable = true

            // Both text views are hidden from accessibility, so a screen reader treats the
            // focusable cell as one node and reads the contentDescription set in updateCell
            // instead of two separate lines.
            primaryText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            secondaryText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            itemView?.let { ViewCompat.setAccessibilityDelegate(it, ImpactPortfolioTripleColumnAccessibilityDelegate()) }
        }

        override fun textFor(position: Position?) = if (position == null) "" else column.portfolioText(position)

        override fun setClickListener(listener: View.OnClickListener?) {
            itemView?.setOnClickListener(listener)
        }

        override fun updateCell(index: Int, tableRow: ListItem) {
            val value = getValue(tableRow)
            val chText = getValueText(tableRow)
            // Int.MAX_VALUE means no explicit color, so fall back to the value-based color
            var color = compareText(tableRow, value)
            if (color == Int.MAX_VALUE) {
                color =
                    if (column.selectedIndex == 0) {
                        defaultColor
                    } else {
                        AppServices.valueColors().colorFor(value, context)
                    }
            }
            // The bottom line falls back to the value-based color at every index.
            var color2 = compareText(tableRow, chText)
            if (color2 == Int.MAX_VALUE) {
                color2 = AppServices.valueColors().colorFor(chText, context)
            }
            CellDecorations.applyPips(ColorizedColumn.asGroupColumn(tableRow), primaryText, value)
            primaryText?.setTextColor(color)
            secondaryText?.setTextColor(color2)
            primaryText?.text = CoreUtils.sanitize(value)
            secondaryText?.text = CoreUtils.sanitize(chText)
            // The description is only rebuilt while an accessibility service is on, so with none
            // running the cell keeps whatever description it last had.
            if (AccessibilityUtils.hasEnabledAccessibilityService(itemView?.context)) {
                itemView?.contentDescription = buildContentDescription(tableRow, value, chText)
            }
        }

        // Parts are joined in this order, e.g. with index 0, value 12.50 and chText 1.2%: position
        // label, last price header, a space, 12.50, change percent header, a space, 1.2%, then the
        // paused market data announcement; for indices 1 and 2 percentHeader is empty, so chText
        // follows only a space.
        fun buildContentDescription(tableRow: ListItem?, value: String?, chText: String?): String {
            val builder = StringBuilder(getPositionLabel(tableRow))
            if (CoreUtils.isNotEmpty(value)) {
                builder.append(column.headerText2)
                    .append(" ")
                    .append(value)
            }
            if (CoreUtils.isNotEmpty(chText)) {
                builder.append(column.percentHeader)
                    .append(" ")
                    .append(chText)
            }
            return builder
                .append(AndroidResources.getString(R.string.ACCESSIBILITY_PAUSED_MARKET_DATA_ANNOUNCE))
                .toString()
        }

        // Empty when the row has no position.
        fun getValueText(tableRow: ListItem?): String {
            return TextColumn.portfolioOf(tableRow)?.let { column.getColumnValue(it) } ?: ""
        }

        fun getPositionLabel(tableRow: ListItem?): String {
            return TextColumn.portfolioOf(tableRow)?.label ?: ""
        }

        // Uses the same Int.MAX_VALUE no-color marker as updateCell, but its fallback is based
        // only on the top text.
        override fun getDefaultColor(tableRow: ListItem?): Int {
            var color = sortKey(tableRow)
            if (color == Int.MAX_VALUE) color = AppServices.valueColors().colorFor(getValue(tableRow), context)
            return color
        }
    }

    /**
     * Spoken name of the top value; index 0 says the last price string, not the last change
     * percent string shown in the visible header.
     */
    val headerText2: String
        get() {
            val header =
                when (selectedIndex) {
                    0 -> AndroidResources.getString(R.string.LAST_PRICE)
                    1 -> AndroidResources.getString(R.string.IMPACT_TODAYS_PNL)
                    2 -> AndroidResources.getString(R.string.IMPACT_TOTAL_PNL)
                    else -> ""
                }
            return header
        }

    /**
     * Only the last price view names its bottom value; for the P&L views the bottom value is read
     * without a label.
     */
    val percentHeader: String
        get() {
            val percentHeader = if (selectedIndex == 0) AndroidResources.getString(R.string.CHANGE_PERCENT) else ""
            return percentHeader
        }

    /**
     * Secondary cell text: the day's change percent under the last price and under today's P&L,
     * the unrealized P&L percent under the total P&L.
     */
    fun getColumnValue(position: Position) = when (selectedIndex) {
        0 -> position.changePercent
        1 -> position.changePercent
        2 -> position.unrealizedPnlPerc
        else -> ""
    }

    class ImpactPortfolioTripleColumnAccessibilityDelegate : PausedMarketDataAccessibilityDelegate() {
        /**
         * The click action gets a switch label, so a screen reader announces what activating the
         * cell does.
         */
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.addAction(
                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK, AndroidResources.getString(R.string.ACCESSIBILITY_ACTION_LABEL_SWITCH))
            )
        }

        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            // On a click, an accessibility-focused event is sent from the host without the checks
            // sendAccessibilityEvent makes, prompting the screen reader to read the cell again.
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                host.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED))
            }

            super.onPopulateAccessibilityEvent(host, event)
        }
    }
}
