/*
 * A DISCLAIMER_FOOTNOTE list row carrying a single message string, identified through getId.
 */
package app.activity.trades.unlimited

data class DisclaimerFootnoteItem(
    private val id: String,
    val message: String
) : IUnlimitedTradeItem {
    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.DISCLAIMER_FOOTNOTE

    override fun getId(): String = id
}
