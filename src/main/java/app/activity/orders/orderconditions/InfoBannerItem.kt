package app.activity.orders.orderconditions

import app.activity.orders.orderconditions.IConditionItem.ConditionItemType

/**
 * List row showing an information message above the conditions.
 */
data class InfoBannerItem(
    private val id: String,
    val message: CharSequence?
) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): ConditionItemType = ConditionItemType.INFO_BANNER
}
