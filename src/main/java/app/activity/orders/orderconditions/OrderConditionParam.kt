/*
 * Gson model for the parameters of one order condition, covering price, percent change, volume,
 * shortable shares, fee rate, daily PnL, margin cushion, time and trade fields.
 */
package app.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so each condition type fills only the keys it uses and any absent
 * key stays null.
 */
data class OrderConditionParam(
    @SerializedName("conid_ex")
    val conidEx: String? = null,
    @SerializedName("value_op")
    val valueOp: String? = null,
    @SerializedName("price")
    val price: Double? = null,
    @SerializedName("trigger_method")
    val triggerMethodId: String? = null,
    @SerializedName("change_pct")
    val changePercent: Double? = null,
    @SerializedName("volume")
    val volume: Int? = null,
    @SerializedName("short_shares")
    val shortableShares: Int? = null,
    @SerializedName("fee_rate_pct")
    val feeRatePercent: Double? = null,
    @SerializedName("pnl")
    val dailyPnl: Int? = null,
    @SerializedName("margin_cushion_pct")
    val marginCushionPercent: Int? = null,
    @SerializedName("datetime")
    val utcEpochMillis: Long? = null,
    @SerializedName("trade_symbol")
    val tradeSymbol: String? = null,
    @SerializedName("trade_exchange")
    val tradeExchange: String? = null,
    @SerializedName("trade_sectype")
    val tradeSecType: String? = null
) {
    companion object Factory
}
