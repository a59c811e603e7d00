package app.activity.orders.orderconditions

/**
 * A mutable holder, so trackers can swap in a new immutable copy of the item under the same ref.
 */
data class ConditionItemRef(
    val id: String,
    var value: IConditionItem
) {
    /** The trackers' names for the ref's id and the held item. */
    val refId: String
        get() = id

    /** Identity rests on the id alone, so swapping the held item keeps the ref's hash stable. */
    override fun equals(other: Any?): Boolean =
        this === other || (other is ConditionItemRef && other.id == id)

    override fun hashCode(): Int = id.hashCode()


    var item: IConditionItem
        get() = value
        set(newItem) { value = newItem }
}
