package sab.gt.activity.orders.posttrade

/**
 *
 * View item representation bundling connected to a single order's data that can be re/displayed as part of
 * [OrderSummaryAdapter]
 *
 */
data class OrderSummaryItem(
    val id: String,
    val topDescription: String?, //Nullable text header to be displayed above order's data
    val directedExchange: String?, //not null only for directed order
    val labelToValuePairList: List<Pair<String, String>> //Order's fields
)
