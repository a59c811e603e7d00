/*
 * Sets up the order-status info icon in an order row, unless the build is impact-only. Tapping the
 * icon opens the order status description screen. After every layout, the icon's touch area on its
 * parent is enlarged by a dimension resource. Both views are looked up in the row's root view and
 * may be null, and a null icon gets no listeners.
 */
package app.orders.editors

import android.content.Intent
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import control.AllowedFeatures
import sab.gt.app.R
import sab.gt.impact.orders.orderstatus.ImpactOrderStatusDescriptionActivity
import app.shared.activity.orders.OrderViewBuilder
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType

class OrderStatusDescriptionEditor(orderParamItem: BaseOrderEditor, params: OrderViewBuilder)
    : ImpactOrderRow(Oe2EditorType.ORDER_STATUS_DETAILS, orderParamItem, params) {

    val statusDescriptionView: TextView? = getRootView().findViewById(R.id.order_status_description)
    val statusInfoIcon: ImageView? = getRootView().findViewById(R.id.order_status_info_icon)

    init {
        if (!AllowedFeatures.isImpactOnly()) {
            statusInfoIcon?.setOnClickListener { openStatusDescription(it) }

            // Runs again on every layout change because the hit rect depends on where the icon
            // currently sits.
            statusInfoIcon?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                expandTouchTarget(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            }
        }
    }

    companion object {
        private fun openStatusDescription(v: View) {
            val intent = Intent(v.context, ImpactOrderStatusDescriptionActivity::class.java)
            v.context.startActivity(intent)
        }

        private fun expandTouchTarget(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val bounds = Rect()
            v.getHitRect(bounds)
            val parent = v.parent as View
            val touchOuterBounds = bounds
            // Negated so that the inset grows the rect: an extension of 12px gives inset(-12,
            // -12), which adds 12px on every side.
            val buffer = v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension) * -1
            // a negative inset enlarges the touch area around the icon
            touchOuterBounds.inset(buffer, buffer)
            // touchOuterBounds and bounds are the same Rect, so the delegate receives the enlarged
            // area. Setting it replaces any delegate the parent already had.
            parent.touchDelegate = TouchDelegate(bounds, v)
        }
    }
}
