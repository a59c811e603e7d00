/*
 * Feeds the subscription's groups flow to the adapter through TradesListCollector; collectLatest
 * cancels an unfinished submit when a newer list arrives.
 */
package app.activity.trades.unlimited

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class TradesListFlowCollector(private val fragment: UnlimitedTradesFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        (fragment.getOrCreateSubscription() as UnlimitedTradesSubscription).groupsFlow.collectLatest(TradesListCollector(fragment))
    }
}
