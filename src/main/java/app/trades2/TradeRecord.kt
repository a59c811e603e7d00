package app.trades2

/**
 * Holds a trade's JSON and optional extras as given; it does no parsing.
 */
class TradeRecord(private val tradeJson: String, private val extras: HashMap<*, *>?) {
  fun getExtras(): HashMap<*, *>? {
    return extras
  }

  fun getTradeJson(): String {
    return tradeJson
  }
}
