/*
 * Orders trade groups by the symbol of each group's first trade, in ascending order.
 */
package app.activity.trades.unlimited

import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradeGroup

internal class GroupFirstByPriceAsc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // Both arguments must be TradeGroups with at least one trade, or the cast or the index
        // throws.
        return compareValues((o as TradeGroup).trades[0].symbol, (o1 as TradeGroup).trades[0].symbol)
    }
}
