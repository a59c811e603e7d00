/*
 * Orders trade groups by the symbol of each group's first trade, in descending order.
 */
package app.activity.trades.unlimited

import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradeGroup

internal class GroupFirstByPriceDesc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // The arguments are swapped, so first-trade symbols "A" and "B" compare as "B" against
        // "A", and "B" sorts first.
        return compareValues((o1 as TradeGroup).trades[0].symbol, (o as TradeGroup).trades[0].symbol)
    }
}
