package app.activity.portfolio

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the orders of the fragment's subscription and renders each value
 */

class PortfolioOrdersObserver(private val fragment: PortfolioOrdersFragment) {
    
    suspend fun CoroutineScope.observeOrders() {
        // collectLatest cancels a render still running when a newer orders value arrives.
        fragment.subscription.getStateFlow().collectLatest { fragment.render(it) }
    }
    
}
