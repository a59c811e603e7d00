/*
 * Wraps the fragment's render method as a suspend function value, handing each received view state
 * to it.
 */
package sab.gt.activity.orders.oca

import app.orders.oca.OneCancelAnotherViewState

internal class RenderStateCollector(
    private val fragment: OneCancelsAnotherOrderFragment,
) : suspend (OneCancelAnotherViewState) -> Unit {

    override suspend fun invoke(value: OneCancelAnotherViewState) {
        fragment.render(value)
    }
}
