/*
 * Lists the price trigger methods. Each has the id passed in fragment arguments and results, and a
 * localized label read once per constant when the enum is initialized. The companion lookups turn
 * ids back into constants.
 */
package app.activity.orders.orderconditions

import app.compat.AndroidResources
import res.StringIds2

enum class PriceTriggerMethod(val id: String, val displayName: String) {
    DEFAULT(id = "DEFAULT", displayName = AndroidResources.getString(StringIds2.priceTriggerDefault)),
    LAST(id = "LAST", displayName = AndroidResources.getString(StringIds2.priceTriggerLast)),
    DOUBLE_LAST(id = "DOUBLE_LAST", displayName = AndroidResources.getString(StringIds2.priceTriggerDoubleLast)),
    BID_ASK(id = "BID_ASK", displayName = AndroidResources.getString(StringIds2.priceTriggerBidAsk)),
    DOUBLE_BIDASK(id = "DOUBLE_BIDASK", displayName = AndroidResources.getString(StringIds2.priceTriggerDoubleBidAsk)),
    LAST_OR_BIDASK(id = "LAST_OR_BIDASK", displayName = AndroidResources.getString(StringIds2.priceTriggerLastOrBidAsk)),
    MIDPOINT(id = "MIDPOINT", displayName = AndroidResources.getString(StringIds2.priceTriggerMidpoint));

    companion object {
        /**
         * The match is exact and case-sensitive, so "last", an unknown id and null all return
         * LAST.
         */
        fun findById(id: String?): PriceTriggerMethod =
            values().find {
                it.id == id
            } ?: LAST // Unknown or missing ids fall back to LAST.

        /**
         * The result follows declaration order. Each constant appears at most once, however often
         * its id repeats, and unknown ids are ignored.
         */
        fun filterByIds(ids: List<String>): List<PriceTriggerMethod> =
            values().filter {
                ids.contains(it.id)
            }
    }
}
