package app.activity.trades.unlimited

import app.activity.trades.unlimited.UnlimitedTradesSubscription.GroupedTrades

/**
 * Orders groups by their first item's symbol, descending; an empty group throws on indexing.
 */
internal class GroupFirstByPriceDesc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        return compareValues((o1 as GroupedTrades).items[0].symbol, (o as GroupedTrades).items[0].symbol)
    }
}
