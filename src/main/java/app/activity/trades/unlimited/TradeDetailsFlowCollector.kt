/*
 * Collects the subscription's trade detail flow with collectLatest, so a newer record cancels any
 * unfinished handling of the previous one.
 */
package app.activity.trades.unlimited

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class TradeDetailsFlowCollector(private val fragment: UnlimitedTradesFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        (fragment.getOrCreateSubscription() as UnlimitedTradesSubscription).tradeDetailFlow.collectLatest(OpenTradeDetailsCollector(fragment))
    }
}
