/*
 * An immutable search flag and orders-received flag, plus four event fields that can each be
 * replaced or cleared.
 */
package app.activity.portfolio

data class PortfolioOrdersViewState(val localSearchMode: Boolean, val ordersReceived: Boolean, var localSearchModeSetEvent: LocalSearchModeSetEvent?, var extraListenerEmitEvent: ExtraListenerEmitEvent?, var filterTextChangedEvent: FilterTextChangedEvent?, var updateSortEvent: UpdateSortEvent?)
