/*
 * Collects trade records and, for each non-null one, clears the subscription's stored detail and
 * then starts the trade details activity with the record's JSON and extras.
 */
package app.activity.trades.unlimited

import android.content.Intent
import app.activity.trades.TradeDetailsActivity
import app.trades2.TradeRecord

class OpenTradeDetailsCollector(private val fragment: UnlimitedTradesFragment) : suspend (TradeRecord?) -> Unit {
    override suspend fun invoke(value: TradeRecord?) {
        if (value != null) {
            fragment.getOrCreateSubscription().clearTradeDetail()
            val intent = Intent(fragment.activity, TradeDetailsActivity::class.java)
            // Whatever reads these extras must use these exact keys.
            intent.putExtra("sab.gt.trade.unlimited.json", value.tradeJson)
            intent.putExtra("sab.gt.trade.unlimited.code_desc", value.extras)
            fragment.startActivity(intent)
        }
    }
}
