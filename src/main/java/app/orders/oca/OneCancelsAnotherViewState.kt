package app.orders.oca

/**
 * The fields are vars so ordersUpdatedEvent can be cleared in place without publishing a new
 * state.
 */
data class OneCancelsAnotherViewState(
    var orders: List<OcaOrder>,
    var isModified: Boolean,
    var ordersUpdatedEvent: OrdersUpdatedEvent?
)

/** The view state under the name the OCA screen uses. */
typealias OneCancelAnotherViewState = OneCancelsAnotherViewState
