/*
 * Holds the portfolio orders screen's view state as a StateFlow and keeps the order status filter
 * in step with stored preferences. Setters replace the value with a copy carrying a new event
 * object, which emits to collectors. The clear methods instead null an event field on the current
 * value in place, which does not emit. A refresh runnable is queued on the logic holder in
 * onResume and removed in onStop and onUnbind.
 */
package app.activity.portfolio

import app.contract2.ContractDescriptor
import app.jaltavio.JaltaVioSubscriptionBase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import orders.LiveOrderStatusFilterFlagType
import orders.list.FilteredOrdersLogic
import app.activity.base.ActivityHost
import app.shared.activity.base.BaseSubscription
import app.shared.persistent.UserPersistentStorage

class PortfolioOrdersSubscription(contractDescriptor: ContractDescriptor?, key: BaseSubscription.SubscriptionKey) : JaltaVioSubscriptionBase(contractDescriptor, key) {
    private val state = MutableStateFlow(
        PortfolioOrdersViewState(
            ordersReceived = false,
            localSearchMode = false,
            extraListenerEmitEvent = null,
            localSearchModeSetEvent = null,
            updateSortEvent = null,
            filterTextChangedEvent = null
        )
    )

    /**
     * Each refresh sets ordersReceived to false only while the table is started and the filtered
     * logic is still loading, and posts a new local-search event.
     */
    private val refreshRunnable =
        Runnable { state.value = state.value.copy(
            ordersReceived = !(logicHolder.isStarted() && (logicHolder.getLogic() as FilteredOrdersLogic).isLoading()),
            localSearchModeSetEvent = LocalSearchModeSetEvent()
        ) }

    override fun shouldKeepAlive(): Boolean {
        return true
    }

    /**
     * This mutates the current state object directly, so collectors are not notified and see the
     * cleared field only with the next emitted copy. The same holds for the other clear methods.
     */
    fun clearOrders() {
        state.value.extraListenerEmitEvent = null
    }

    fun setEmptyState() {
        state.value = state.value.copy(
            updateSortEvent = UpdateSortEvent()
        )
    }

    fun clearErrors() {
        state.value.filterTextChangedEvent = null
    }

    fun getStateValue(): PortfolioOrdersViewState {
        return state.value
    }

    fun getStateFlow(): StateFlow<PortfolioOrdersViewState> {
        return state
    }

    fun clearSelection() {
        state.value.localSearchModeSetEvent = null
    }

    fun setRefreshing(isRefreshing: Boolean) {
        state.value = state.value.copy(
            localSearchMode = isRefreshing,
            extraListenerEmitEvent = ExtraListenerEmitEvent()
        )
    }

    override fun onUnbind(host: ActivityHost) {
        logicHolder.removePendingAction(refreshRunnable)
        super.onUnbind(host)
    }

    /**
     * If no storage instance exists the flag is not flipped, but the filter is still compared and
     * applied.
     */
    fun toggleShowCancelled() {
        val storage = UserPersistentStorage.getInstance()
        if (storage != null) {
            storage.setShowCancelledOrdersOnOrdersScreen(!storage.isShowCancelledOrdersOnOrdersScreen())
        }
        applyStatusFilter()
    }

    fun toggleShowFilled() {
        val storage = UserPersistentStorage.getInstance()
        if (storage != null) {
            storage.setShowFilledOrdersOnOrdersScreen(!storage.isShowFilledOrdersOnOrdersScreen())
        }
        applyStatusFilter()
    }

    fun setLoadingState() {
        state.value = state.value.copy(
            filterTextChangedEvent = FilterTextChangedEvent()
        )
    }

    fun clearFilterState() {
        state.value.updateSortEvent = null
    }

    /**
     * When getBySharedPref() differs from the list's current statusFlags, the list takes the new
     * flags and resubscribe() runs. When they are equal nothing changes, so repeated calls without
     * a preference change cause no resubscription.
     */
    fun applyStatusFilter() {
        val holder = getLogicHolder()
        val currentFilter = (holder.getLogic() as FilteredOrdersLogic).orderList.statusFlags
        if (currentFilter != LiveOrderStatusFilterFlagType.getBySharedPref()) {
            val logic = (getLogicHolder().getLogic() as FilteredOrdersLogic?)
            logic?.orderList?.statusFlags = LiveOrderStatusFilterFlagType.getBySharedPref()
            resubscribe()
        }
    }

    /**
     * The refresh runnable is handed to the logic holder as a pending action. onStop and onUnbind
     * remove it, so it is queued only between resume and stop.
     */
    override fun onResume() {
        super.onResume()
        logicHolder.addPendingAction(refreshRunnable)
    }

    override fun onStop() {
        super.onStop()
        logicHolder.removePendingAction(refreshRunnable)
    }
}
