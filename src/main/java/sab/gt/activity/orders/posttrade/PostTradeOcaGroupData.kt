package sab.gt.activity.orders.posttrade

/**
 * Groups the OCA display flag with summary items and order descriptions.
 */
internal data class PostTradeOcaGroupData(
    val displayOcaUI: Boolean,
    val orderSummaryItemList: List<OrderSummaryItem>,
    val orderDescriptionList: List<String>
)
