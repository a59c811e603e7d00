package app.activity.trades.unlimited

import java.util.Date
import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradeListCache
import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradesRequest
import ws.services.AggTradeDataService.AggTrade
import ws.services.AggTradeDataService.TradesSnapshotListener

/**
 * Forwards the results and errors of a trades request to the owning
 * [TradesRequest] on the UI thread.
 */
internal class RequestTradesCallback(private val subscription: UnlimitedTradesSubscription, private val request: TradesRequest) : TradesSnapshotListener {
    /**
     * Logs the failure, then hands only the request id to the request on the UI thread; the
     * dates, account and error text are not passed on.
     */
    override fun onError(requestId: String, fromDate: Date, toDate: Date, errorMessage: String?, refresh: Boolean, key: String) {
        subscription.logger.log(".requestTrades.onError message=$errorMessage", true)
        subscription.runOnUiThread { request.onError(requestId) }
    }

    /**
     * The trades, paging and completeness flags, base currency, range and account are bundled
     * unchanged into one list cache (the subscription hides the totals while more trades exist and
     * shows the disclaimer for an incomplete list).
     */
    override fun onSnapshot(
        requestId: String, fromDate: Date, toDate: Date, data: List<AggTrade>, hasMore: Boolean, refresh: Boolean,
        incomplete: Boolean, pnlBaseCurrency: String?, codeDescriptions: Map<String, String>?, key: String
    ) {
        val cache = TradeListCache(data, hasMore, incomplete, pnlBaseCurrency, fromDate, toDate, key)
        // Delivery is posted to the UI thread, so request state is only touched there.
        subscription.runOnUiThread { request.onTradeList(requestId, cache) }
    }
}
