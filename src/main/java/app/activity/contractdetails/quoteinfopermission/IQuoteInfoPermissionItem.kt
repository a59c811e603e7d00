package app.activity.contractdetails.quoteinfopermission

/**
 * A row of the quote info / permission list. The item type picks the row's view holder; its id is the
 * adapter's view type.
 */
interface IQuoteInfoPermissionItem {
    val id: String
    val itemType: ItemType

    enum class ItemType(val id: Int) {
        QUOTE_INFO_PERMISSION(0),
        REQUEST_TRADING_PERMISSIONS_BUTTON(1),
        CONTRACT_CLARIFICATION(2),
    }
}
