/*
 * Recomputes the subscription's totals whenever a trade list arrives; the list itself, even a null
 * one, is ignored.
 */
package app.activity.trades.unlimited

class ListLoadedCallback(private val subscription: UnlimitedTradesSubscription) : Function1<List<TradeCurrencyListItem>?, Unit> {
    override fun invoke(list: List<TradeCurrencyListItem>?): Unit =
            subscription.recomputeTotals()
}
