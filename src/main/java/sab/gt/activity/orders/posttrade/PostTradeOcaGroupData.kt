package sab.gt.activity.orders.posttrade

/**
 * Groups the OCA display flag with summary items and order descriptions: the post-trade summary
 * that PostTradeExperienceSubscription publishes (named PostTradeSummary there).
 */
data class PostTradeSummary(
    val displayOcaUI: Boolean,
    val orderSummaryItemList: List<OrderSummaryItem>,
    val orderDescriptionList: List<String>
) {
    // The post-trade screen asks the same flag as "is the order part of an OCA group" and "show the OCA UI".
    fun hasOcaGroup(): Boolean = displayOcaUI

    fun isOca(): Boolean = displayOcaUI

    fun getItems(): List<OrderSummaryItem> = orderSummaryItemList

    fun getDescription(): List<String> = orderDescriptionList
}

/** The summary under its earlier name. */
typealias PostTradeOcaGroupData = PostTradeSummary
