package app.activity.trades.unlimited

/**
 * A row of the trades list (date or account header, trade, footnote): the list callbacks' name for
 * the adapter's item type.
 */
typealias TradeCurrencyListItem = IUnlimitedTradeItem
