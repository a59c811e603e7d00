/*
 * Plain holder that pairs an item id with a condition type key and optional conditions.
 */
package app.activity.orders.orderconditions

class ConditionKeys(
    val itemId: String,
    val conditionTypeKey: String,
    val conditions: List<*>?
)
