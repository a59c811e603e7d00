/*
 * Holds a cell ref id, an optional display name and trigger method ids.
 */
package app.activity.orders.orderconditions

internal class PriceTriggerCell(
    val cellRefId: String,
    val displayName: String?,
    val availablePriceTriggerMethodIds: List<String>,
) {
}
