package app.activity.orders.orderconditions

/**
 * A mutable holder, so trackers can swap in a new immutable copy of the item under the same ref.
 */
data class ConditionItemRef(
    val id: String,
    var value: IConditionItem
)
