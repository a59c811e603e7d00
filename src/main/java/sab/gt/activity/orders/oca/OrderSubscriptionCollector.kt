package sab.gt.activity.orders.oca

import kotlinx.coroutines.flow.e_2
import o2.f0
import app.orders.oca.OneCancelAnotherViewModel

/**
 * Collects the view state flow of the fragment's subscription and hands every state to [RenderStateCollector].
 */
class OrderSubscriptionCollector(private val fragment: OneCancelsAnotherOrderFragment) : suspend (f0) -> Unit {

    override suspend fun invoke(scope: f0) {
        // The cast throws if the subscription is not a OneCancelAnotherViewModel, so this
        // collector only fits fragments that create one.
        val vm = fragment.getOrCreateSubscription() as OneCancelAnotherViewModel
        e_2.d(vm.viewStateFlow, RenderStateCollector(fragment))
    }

}
