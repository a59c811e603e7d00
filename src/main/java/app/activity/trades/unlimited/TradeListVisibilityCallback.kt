/*
 * After a successful request, shows the list container for a non-empty list and hides it for an
 * empty one; in every case it then rebuilds the filters.
 */
package app.activity.trades.unlimited

import android.view.View

class TradeListVisibilityCallback(private val subscription: UnlimitedTradesSubscription, private val fragment: UnlimitedTradesFragment) : Function1<List<TradeCurrencyListItem>?, Unit> {
    override fun invoke(tradeList: List<TradeCurrencyListItem>?): Unit = run {
        if (subscription.requestState.value == UnlimitedTradesSubscription.RequestState.SUCCEEDED) {
            fragment.m_tradeListContainer.visibility = if (tradeList!!.isNotEmpty()) View.VISIBLE else View.GONE
        }
        fragment.setupFilters()
    }
}
