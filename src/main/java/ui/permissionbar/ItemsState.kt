package ui.permissionbar

import app.activity.contractdetails.quoteinfopermission.IQuoteInfoPermissionItem

/**
 * What the quote info / permission sheet shows: its rows, in order.
 */
data class ItemsState(val items: List<IQuoteInfoPermissionItem>) {
    /** The state with the given rows (the row objects the subscription builds; others are not rows). */
    fun withItems(list: List<Any>): ItemsState = copy(items = list.filterIsInstance<IQuoteInfoPermissionItem>())
}
