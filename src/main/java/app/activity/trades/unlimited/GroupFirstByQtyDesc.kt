/*
 * Orders trade groups by the timeMillis of each group's first trade, largest first.
 */
package app.activity.trades.unlimited

import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradeGroup

internal class GroupFirstByQtyDesc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // The arguments are swapped, so a group whose first trade has timeMillis 2000 sorts before
        // one with 1000.
        return compareValues((o1 as TradeGroup).trades[0].timeMillis, (o as TradeGroup).trades[0].timeMillis)
    }
}
