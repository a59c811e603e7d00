package app.activity.trades.unlimited

data class DateHeaderItem(
    override val id: String,
    val dateString: String,
    val pnlSum: Double,
    val baseCurrency: String
) : IUnlimitedTradeItem {
    /**
     * Fixed type; pnlSum and baseCurrency are carried for the date header row.
     */
    override val itemType: IUnlimitedTradeItem.ItemType
        get() = IUnlimitedTradeItem.ItemType.DATE_HEADER
}
