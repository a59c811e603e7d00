package app.activity.trades.unlimited

class TradesListCollector(private val fragment: UnlimitedTradesFragment) : suspend (List<Any>) -> Unit {
    override suspend fun invoke(value: List<Any>) {
        // The groups flow holds the flattened rows, every one of them a list item of the adapter.
        // Does nothing while the adapter is null, so that emission is lost.
        @Suppress("UNCHECKED_CAST")
        fragment.m_unlimitedTradesAdapter?.submitList(value as List<TradeCurrencyListItem>)
    }
}
