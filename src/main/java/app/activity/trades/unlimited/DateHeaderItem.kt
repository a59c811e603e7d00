/*
 * A DATE_HEADER list row holding a date string, a P&L sum and that sum's base currency, with its
 * id read through getId.
 */
package app.activity.trades.unlimited

data class DateHeaderItem(
    private val id: String,
    val dateString: String,
    val pnlSum: Double,
    val baseCurrency: String
) : IUnlimitedTradeItem {
    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.DATE_HEADER

    override fun getId(): String = id
}
