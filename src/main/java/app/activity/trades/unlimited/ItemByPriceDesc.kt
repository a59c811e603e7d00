/*
 * Orders trade items by symbol in descending order by swapping the arguments before calling
 * compareValues.
 */
package app.activity.trades.unlimited

import sab.gt.activity.trades.unlimited.UnlimitedTradeItem as TradeItem

internal class ItemByPriceDesc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        return compareValues((o1 as TradeItem).symbol, (o as TradeItem).symbol)
    }
}
