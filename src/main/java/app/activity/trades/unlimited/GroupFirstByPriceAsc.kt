package app.activity.trades.unlimited

import app.activity.trades.unlimited.UnlimitedTradesSubscription.GroupedTrades

/**
 * Orders groups by the symbol of their first item, ascending; each group needs at least one item.
 */
internal class GroupFirstByPriceAsc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        return compareValues((o as GroupedTrades).items[0].symbol, (o1 as GroupedTrades).items[0].symbol)
    }
}
