/*
 * Orders trade items by timeMillis with the largest first, so 5000 sorts ahead of 3000.
 */
package app.activity.trades.unlimited

import sab.gt.activity.trades.unlimited.UnlimitedTradeItem as TradeItem

internal class ItemByQtyDesc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        return compareValues((o1 as TradeItem).timeMillis, (o as TradeItem).timeMillis)
    }
}
