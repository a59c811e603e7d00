/*
 * Binds OCA group rows into table cells. Each holder looks up its title and background views once
 * and gives the background a shape with only the top corners rounded. On every bind it sets the
 * title to the row's leg symbols and tints the background with the group's colour.
 */
package app.shared.ui.table

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.compat.AndroidResources
import app.orders.ui.JaltaVioOCAGroupRow
import res.DimenRes
import res.ViewIds
import trading.activity.orders.OrderUiHelper
import app.tablemodel.ListItem

class TableRowAdapter : Column(100, 3, -1, *arrayOf("")) {

    override fun createCell(view: View): TableRowViewHolder {
        return TableRowViewHolder(view)
    }

    class TableRowViewHolder(view: View) : ColumnBase(view) {
        private val title: TextView = view.requireViewById(ViewIds.oca_group_title)
        private val rowBackground: View = view.requireViewById(ViewIds.oca_group_background)

        init {
            val radiusId = DimenRes.corner_radius
            // Both top corners get the same dimension radius; the bottom corners keep the
            // builder's default square corners.
            rowBackground.background = MaterialShapeDrawable(ShapeAppearanceModel().toBuilder().setTopLeftCorner(0, AndroidResources.getDimensionWithSystemFallback(radiusId)).setTopRightCorner(0, AndroidResources.getDimensionWithSystemFallback(radiusId)).build())
        }

        override fun updateValue(item: ListItem) {
            // Throws ClassCastException for any item that is not a JaltaVioOCAGroupRow.
            bindRow(item as JaltaVioOCAGroupRow)
        }

        private fun bindRow(row: JaltaVioOCAGroupRow) {
            // Symbols are joined in list order, so [A, B] gives "A, B"; an empty list leaves the
            // title empty.
            title.text = row.ocaLegSymbolList.joinToString(", ")
            // The tint is set on every bind, so a recycled holder takes its new group's colour
            // instead of keeping the old one.
            rowBackground.backgroundTintList = ColorStateList.valueOf(OrderUiHelper.getOcoGroupColor(row.ocaGroupId, rowBackground.context))
        }
    }

    companion object
}
