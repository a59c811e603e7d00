/*
 * Holds a fixed list of order status colors, each hex string paired with the string resource that
 * describes it.
 */
package app.orderstatus

import sab.gt.app.R
import utils.MessageUtils

object OrderStatusColors {

    /**
     * linkedMapOf keeps insertion order, so getStatusList returns these pairs in the order written
     * here.
     */
    private val statusColors = linkedMapOf(
        "#3399CC" to R.string.IMPACT_ORDER_STATUS_LIGHT_BLUE_2,
        "#997EE5" to R.string.IMPACT_ORDER_STATUS_PURPLE_2,
        "#0000CC" to R.string.IMPACT_ORDER_STATUS_DARK_BLUE_2,
        "#00F000" to R.string.IMPACT_ORDER_STATUS_LIGHT_GREEN_2,
        "#006400" to R.string.IMPACT_ORDER_STATUS_DARK_GREEN_2,
        "#FF64FF" to R.string.IMPACT_ORDER_STATUS_PINK_2,
        "#FF7E38" to R.string.IMPACT_ORDER_STATUS_ORANGE_2,
        "#AA0000" to R.string.IMPACT_ORDER_STATUS_RED_2,
        "#780701" to R.string.IMPACT_ORDER_STATUS_MAROON_2
    )

    fun getStatusList(): List<Pair<String, Int>> {
        return statusColors.toList()
    }

    /**
     * The key must match exactly, so a lowercase "#3399cc" finds nothing; in that case a warning
     * is logged and null is returned.
     */
    fun findStatusText(statusColor: String): Int? {
        val statusText = statusColors[statusColor]
        if (statusText == null) {
            MessageUtils.logWarning("No matching order status color for $statusColor.")
        }
        return statusText
    }
}
