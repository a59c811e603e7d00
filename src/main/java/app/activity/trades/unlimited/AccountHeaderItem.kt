package app.activity.trades.unlimited

data class AccountHeaderItem(
    override val id: String,
    val accountCode: String
) : IUnlimitedTradeItem {
    /**
     * Fixed type so the list can choose the account header layout.
     */
    override val itemType: IUnlimitedTradeItem.ItemType
        get() = IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER
}
