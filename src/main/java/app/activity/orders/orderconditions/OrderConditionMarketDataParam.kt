/*
 * Mutable market data shown on a condition cell, with every field optional. Cells are updated by
 * storing copies of it with a new id or new trigger method ids.
 */
package app.activity.orders.orderconditions

data class OrderConditionMarketDataParam(
    var id: String? = null,
    var dailyPnl: String? = null,
    var dailyPnlPercent: String? = null,
    var marginCushion: String? = null,
    var feeRate: String? = null,
    var marketDataUnitString: String? = null,
    var conditionPriceRuleResult: OrderRulesMarketDataManager.ConditionPriceRuleResult? = null,
    var availablePriceTriggerMethodIds: List<String>? = null
)
