/*
 * A trade details subscription that asks for a fixed set of market data fields, returning the same
 * IntFlags instance from getConnection on every call.
 */
package app.orders.row

import app.flags.IntFlags
import app.flags.MarketDataField
import app.activity.trades.TradeDetailsSubscription
import app.shared.activity.base.BaseSubscription

class TradeDetailSubscription(execId: String, tradeTime: String, key: BaseSubscription.SubscriptionKey) :
    TradeDetailsSubscription(execId, tradeTime, key) {

    /**
     * Fifteen fields, built once per subscription; change this list to change what is requested.
     */
    private val columns = IntFlags(
        MarketDataField.F14, MarketDataField.F17, MarketDataField.F0, MarketDataField.F1, MarketDataField.F2,
        MarketDataField.F470, MarketDataField.F18, MarketDataField.F15, MarketDataField.F16, MarketDataField.F51,
        MarketDataField.F19, MarketDataField.F478, MarketDataField.F578, MarketDataField.F565,
        MarketDataField.F46
    )

    override fun getConnection(): IntFlags = columns
}
