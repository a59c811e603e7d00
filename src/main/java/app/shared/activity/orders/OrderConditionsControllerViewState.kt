/*
 * Holds the condition-list update event for the order conditions view.
 */
package app.shared.activity.orders

data class OrderConditionsControllerViewState(
     var updateConditionListEvent: OrderEntryConstants?
)
