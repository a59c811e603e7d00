/*
 * A list row of type ACCOUNT_HEADER that carries one account code, with its id exposed only
 * through getId.
 */
package app.activity.trades.unlimited

data class AccountHeaderItem(
    private val id: String,
    val accountCode: String
) : IUnlimitedTradeItem {
    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER

    override fun getId(): String = id
}
