/*
 * Orders trade items by symbol in ascending order, casting each argument to the imported trade
 * item type.
 */
package app.activity.trades.unlimited

import sab.gt.activity.trades.unlimited.UnlimitedTradeItem as TradeItem

internal class ItemByPriceAsc : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        return compareValues((o as TradeItem).symbol, (o1 as TradeItem).symbol)
    }
}
