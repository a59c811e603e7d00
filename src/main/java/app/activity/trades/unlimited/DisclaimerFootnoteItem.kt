package app.activity.trades.unlimited

data class DisclaimerFootnoteItem(
    override val id: String,
    val message: String
) : IUnlimitedTradeItem {
    /**
     * Fixed type marking this row as the disclaimer footnote.
     */
    override val itemType: IUnlimitedTradeItem.ItemType
        get() = IUnlimitedTradeItem.ItemType.DISCLAIMER_FOOTNOTE
}
