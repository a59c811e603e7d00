/*
 * Holds the ALLOW_EXT_HOURS condition list item, whose hand-written equality covers the id, the
 * checked state and whether the contract allows the option.
 */
package app.activity.orders.orderconditions

class AllowExtHoursItem(
        private val id: String,
        var isChecked: Boolean,
        val isAllowed: Boolean //if allow outside rth is allowed for this contract
) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.ALLOW_EXT_HOURS
    override fun isEnabled(): Boolean = IConditionItem.ConditionItemUtils.isDisabled(this)

    /**
     * Two items are equal only when id, isChecked and isAllowed all match, so toggling isChecked
     * makes an item unequal to its earlier copy.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AllowExtHoursItem) return false
        if (id != other.id) return false
        if (isChecked != other.isChecked) return false
        return isAllowed == other.isAllowed
    }

    /**
     * Uses the same three fields as equals; each Boolean adds 1 or 0 after the usual multiply by
     * 31.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (if (isChecked) 1 else 0)
        result = 31 * result + (if (isAllowed) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "AllowExtHoursItem(id=$id, isChecked=$isChecked, isAllowed=$isAllowed)"
    }

}
