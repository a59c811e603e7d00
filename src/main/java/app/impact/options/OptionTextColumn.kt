/*
 * Columns built on this base show two stacked texts from a Record: formatValue supplies the
 * primary value and getCellText the secondary text. For each row, the holder looks up the Record
 * through RecordColumn2.getRecord, then colors both views, sanitizes both texts and hides
 * whichever view would be empty. The colors are crossed: getTextColor colors the secondary view
 * and getSecondaryTextColor colors the primary view.
 */
package app.impact.options

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import app.compat.AndroidResources
import control.OrderTicket
import sab.gt.app.R
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.ColumnViewHolder
import app.shared.ui.table.RecordColumn2
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import text.CoreUtils

/**
 * Base class for options columns whose content comes from a Record.
 *
 * Subclasses supply the secondary text and the colors of both text views;
 * a missing color falls back to the accent color.
 */
abstract class OptionTextColumn(label: String?, weight: Int, @StringRes titleRes: Int) : RecordColumn2(
    label,
    weight,
    Gravity.START,
    R.id.COLUMN_1, *arrayOf<String>(AndroidResources.getString(titleRes))
) {

    init {
        // the break_even cell layout holds the primary and secondary text views
        actionId = R.layout.impact_column_cell_break_even
        defaultIndex = R.layout.impact_table_header_cell
    }

    override fun bindHeader(v: TextView?) {
        if (v != null) {
            v.text = headerText
            v.gravity = gravity
        }
    }

    abstract fun getCellText(data: OrderTicket): String
    abstract fun getTextColor(data: OrderTicket, context: Context): Int?
    abstract fun getSecondaryTextColor(data: OrderTicket, context: Context): Int?
    override fun createCell(v: View?): ColumnBase {
        return OptionTextHolder(v, this, weight)
    }

    internal class OptionTextHolder(v: View?, val column:OptionTextColumn, weight:Int) :
        ColumnViewHolder(v, R.id.text1, weight) {
        val primaryView: TextView? = v?.findViewById(R.id.text1)
        val secondaryView: TextView? = v?.findViewById(R.id.text2)
        /**
         * Read once from the cell view's theme. Used whenever the row has no Record or the column
         * returns null for a color.
         */
        private val accentColor = BaseUIUtil.getViewThemeColor(v, R.attr.impact_fg_strong)

        override fun getTicketText(data: OrderTicket?): String? {
            // A null ticket yields an empty string, which makes updateCell hide the primary view.
            return if (data != null) column.formatValue(data) else ""
        }

        fun primaryColor(row: ListItem?): Int {
            val data = RecordColumn2.getRecord(row)
            // A row without a Record gets accentColor, and so does a Record for which getTextColor
            // returns null.
            return data?.let { column.getTextColor(it, context)}?:accentColor
        }
        fun rowText(row: ListItem?): String {
            val data = RecordColumn2.getRecord(row)
            return data?.let { column.getCellText(it)}?:""
        }
        fun secondaryColor(row: ListItem?): Int {
            val data = RecordColumn2.getRecord(row)
           return data?.let { column.getSecondaryTextColor(it, context)}?:accentColor
        }

        override fun updateCell(position: Int, tableRow: ListItem) {
            val value = getValue(tableRow)
            val rowText = rowText(tableRow)
            // Crossed on purpose relative to the method names: the primary view takes the
            // secondary color, and the secondary view takes the text color.
            primaryView?.setTextColor(secondaryColor(tableRow))
            secondaryView?.setTextColor(primaryColor(tableRow))
            primaryView?.let {
                it.text = CoreUtils.sanitize(value)
            }
            secondaryView?.let {
                it.text = CoreUtils.sanitize(rowText)
            }
            // An empty text sets its view to gone, removing it from the layout rather than leaving
            // a blank line.
            BaseUIUtil.setVisibleOrGone(primaryView, CoreUtils.isNotEmpty(value))
            BaseUIUtil.setVisibleOrGone(secondaryView, CoreUtils.isNotEmpty(rowText))
        }

        override fun isSelectable(): Boolean {
            return false
        }

        override fun isExpandable(): Boolean {
            return false
        }
    }
}
