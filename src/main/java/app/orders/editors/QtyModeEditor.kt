/*
 * Adds a quantity-mode toggle to an enter-key editor. Each visibility update shows the mode icon,
 * and makes the quantity label clickable, only while the quantity can be edited. A click on the
 * label flips the data source's cash amount mode.
 */
package app.orders.editors

import android.view.View
import sab.gt.app.R
import app.shared.activity.orders.OrderViewBuilder
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType
import app.shared.util.BaseUIUtil

class QtyModeEditor(editorType: Oe2EditorType, orderParamItem: BaseOrderEditor, params: OrderViewBuilder?) : EnterKeyEditor(editorType, orderParamItem, params) {
    val qtyModeChangeIcon: View
    val qtyLabelHolder: View

    init {
        qtyModeChangeIcon = getRootView().findViewById<View>(R.id.qty_mode_change_icon)
        qtyLabelHolder = getRootView().findViewById<View>(R.id.qtyLabelHolder)
    }

    /**
     * All four conditions must hold: the value editor is not read-only, the edit view is not
     * disabled (a missing edit view counts as enabled), the quantity is not locked, and the item
     * reports its quantity as editable.
     */
    fun shouldShowQtyModeChange(): Boolean {
        // The cast assumes this editor is only built around a QuantityParam item; any other
        // item type throws ClassCastException.
        return !getValueEditor().isReadOnly() && getEditView()?.isEnabled != false && !getValueEditor().getDataSource().isQuantityLocked() && (getValueEditor() as QuantityParam).isQuantityEditable()
    }

    override fun updateVisibility(listChanged: Boolean, shouldFocus: Boolean) {
        super.updateVisibility(listChanged, shouldFocus)
        val value = shouldShowQtyModeChange()
        BaseUIUtil.setVisibleOrGone(qtyModeChangeIcon, value)
        if (value) {
            // The button's own click handler is cleared while the label takes taps.
            getButtonView()?.setOnClick(null)
            qtyLabelHolder.setOnClickListener { onQtyModeClicked(this) }
        } else {
            qtyLabelHolder.setOnClickListener(null)
            // setOnClickListener marks a view clickable even when given null, so clickability is
            // switched off explicitly.
            qtyLabelHolder.isClickable = false
        }
    }

    companion object {
        private fun onQtyModeClicked(editor: QtyModeEditor) {
            val p = editor.getValueEditor().getDataSource()
            val invert = !p.isCashMode()

            p.setAmountMode(invert)
        }
    }
}
