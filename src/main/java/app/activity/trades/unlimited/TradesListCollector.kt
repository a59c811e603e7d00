package app.activity.trades.unlimited

class TradesListCollector(private val fragment: UnlimitedTradesFragment) : suspend (List<TradeCurrencyListItem>) -> Unit {
    override suspend fun invoke(value: List<TradeCurrencyListItem>) {
        // Does nothing while the adapter is null, so that emission is lost.
        fragment.m_unlimitedTradesAdapter?.submitList(value)
    }
}
