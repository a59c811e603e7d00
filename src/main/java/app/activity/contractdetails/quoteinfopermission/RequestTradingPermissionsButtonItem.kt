/*
 * Represents a request-trading-permissions button entry, carrying only an id and always reporting
 * REQUEST_TRADING_PERMISSIONS_BUTTON as its type.
 */
package app.activity.contractdetails.quoteinfopermission

data class RequestTradingPermissionsButtonItem(
    override val id: String,
) : IQuoteInfoPermissionItem {
    override val itemType: IQuoteInfoPermissionItem.ItemType get() = IQuoteInfoPermissionItem.ItemType.REQUEST_TRADING_PERMISSIONS_BUTTON
}
