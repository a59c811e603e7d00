package sab.gt.activity.orders.oca

import kotlinx.coroutines.CoroutineScope
import app.orders.oca.OneCancelAnotherViewModel

/**
 * Collects the view state flow of the fragment's subscription and hands every state to [RenderStateCollector].
 */
class OrderSubscriptionCollector(private val fragment: OneCancelsAnotherOrderFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The cast throws if the subscription is not a OneCancelAnotherViewModel, so this
        // collector only fits fragments that create one.
        val vm = fragment.getOrCreateSubscription() as OneCancelAnotherViewModel
        val collector = RenderStateCollector(fragment)
        vm.getViewStateFlow().collect { collector(it) }
    }

}
