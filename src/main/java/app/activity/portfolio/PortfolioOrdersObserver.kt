package app.activity.portfolio

import kotlinx.coroutines.flow.collectLatest
import o2.f0

/**
 * Collects the orders of the fragment's subscription and renders each value
 */

class PortfolioOrdersObserver(private val fragment: PortfolioOrdersFragment) {
    
    suspend fun f0.observeOrders() {
        // collectLatest cancels a render still running when a newer orders value arrives.
        fragment.subscription.orders.collectLatest { fragment.render(it) }
    }
    
}
