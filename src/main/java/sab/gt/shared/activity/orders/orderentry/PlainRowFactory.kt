/*
 * Supplies a price wheel controller whose wheels are WheelSelectorView instances in its
 * wheelContainer, built with the given listener and selected text.
 */
package sab.gt.shared.activity.orders.orderentry

import android.view.View
import android.view.ViewGroup
import dialog2.WheelSelectorView
import app.shared.ui.component.PriceWheelController
import app.shared.ui.component.WheelView

class PlainRowFactory(group: ViewGroup) : PriceWheelController(group) {
    override fun createWheel(listener: View.OnClickListener, selected: String): WheelView = WheelSelectorView(wheelContainer, listener, selected)

}
