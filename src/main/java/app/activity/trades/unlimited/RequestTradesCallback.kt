package app.activity.trades.unlimited

import java.util.Date
import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradeListResult
import app.activity.trades.unlimited.UnlimitedTradesSubscription.TradesRequestState
import ws.services.AggTradeDataService.TradesSnapshotListener

/**
 * Forwards the results and errors of a trades request to the owning
 * [TradesRequestState] on the UI thread.
 */
internal class RequestTradesCallback(private val subscription: UnlimitedTradesSubscription, private val request: TradesRequestState) : TradesSnapshotListener {
    /**
     * Logs the failure, then hands only the request id to the request state on the UI thread; the
     * dates, account and error text are not passed on.
     */
    override fun onError(requestId: String, from: Date, to: Date, errorMessage: String?, isInitial: Boolean, accountIdForReq: String) {
        subscription.logger.log(".requestTrades.onError message=$errorMessage", true)
        subscription.runOnUiThread { request.onRequestFailed(requestId) }
    }

    /**
     * Each trade arrives as a raw map; the list, paging flags, cursor, range and account are
     * bundled unchanged into one result.
     */
    override fun onSnapshot(
        requestId: String, from: Date, to: Date, listOfTrades: List<Map<String, Any?>>, canLoadOlder: Boolean, isInitial: Boolean, isRealtimeOnly: Boolean,
        olderCursor: String?, provider: Map<String, Any?>?, accountIdForReq: String
    ) {
        val tradeListResult = TradeListResult(listOfTrades, canLoadOlder, isRealtimeOnly, olderCursor, from, to, accountIdForReq)
        // Delivery is posted to the UI thread, so request state is only touched there.
        subscription.runOnUiThread { request.deliverTradeList(requestId, tradeListResult) }
    }
}
