/*
 * Adds nothing to EnterKeyEditor and only passes the editor type, item and view builder through.
 */
package app.orders.editors

import app.shared.activity.orders.OrderViewBuilder
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType

class OrderParamEditor(editorType: Oe2EditorType, orderParamItem: BaseOrderEditor, itemContext1: OrderViewBuilder?) : EnterKeyEditor(editorType, orderParamItem, itemContext1) {
}
