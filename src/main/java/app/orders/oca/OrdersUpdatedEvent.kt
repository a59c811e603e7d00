package app.orders.oca

/**
 * One-shot marker that the OCA orders were refreshed. Every refresh creates a new one and
 * instances compare by identity, so each refresh gives a view state that differs from the last.
 */
class OrdersUpdatedEvent
