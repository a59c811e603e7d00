/*
 * Collects the subscription's uiStateFlow and passes each state to fragment.render until the
 * calling scope is cancelled. The cast makes invoke throw ClassCastException when the subscription
 * is not an OrderConditionsSubscription2.
 */
package app.activity.orders.orderconditions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class OrderConditionsFragmentStateCollector(
    private val fragment: OrderConditionsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (fragment.getOrCreateSubscription() as OrderConditionsSubscription2).uiStateFlow.collectLatest { state ->
            fragment.render(state)
        }
    }
}
