package sab.gt.activity.orders.posttrade

/**
 *
 * View item representation bundling connected to a single order's data that can be re/displayed as part of
 * [OrderSummaryAdapter]
 *
 * Open (not a data class) so the post-trade screen's two kinds of rows, [PostTradeEntry] and
 * [OrderSummarySection], are summary items the adapter shows; equality is by class and fields,
 * which is what [OrderSummaryDiffCallback] compares.
 */
open class OrderSummaryItem(
    val id: String,
    val topDescription: String?, //Nullable text header to be displayed above order's data
    val directedExchange: String?, //not null only for directed order
    val labelToValuePairList: List<Pair<String, String>> //Order's fields
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        other as OrderSummaryItem
        return id == other.id && topDescription == other.topDescription &&
            directedExchange == other.directedExchange && labelToValuePairList == other.labelToValuePairList
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (topDescription?.hashCode() ?: 0)
        result = 31 * result + (directedExchange?.hashCode() ?: 0)
        result = 31 * result + labelToValuePairList.hashCode()
        return result
    }

    override fun toString(): String =
        "${javaClass.simpleName}(id=$id, topDescription=$topDescription, directedExchange=$directedExchange, labelToValuePairList=$labelToValuePairList)"
}

/**
 * One order of an OCA group on the post-trade screen: its contract description above its fields,
 * and the directed exchange when the order was directed.
 */
class PostTradeEntry(
    id: String,
    contractName: String?,
    directedExchange: String?,
    values: List<Pair<String, String>>
) : OrderSummaryItem(id, contractName, directedExchange, values)

/**
 * The fields of a single (non-OCA) order, shown without a header.
 */
class OrderSummarySection(
    id: String,
    topDescription: String?,
    directedExchange: String?,
    values: List<Pair<String, String>>
) : OrderSummaryItem(id, topDescription, directedExchange, values)
