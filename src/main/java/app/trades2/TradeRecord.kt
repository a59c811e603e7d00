/*
 * Holds a trade as its raw JSON string plus an optional untyped map of extras.
 */
package app.trades2

class TradeRecord(val tradeJson: String, val extras: HashMap<*, *>?)
