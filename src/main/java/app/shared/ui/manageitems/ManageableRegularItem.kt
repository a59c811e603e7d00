package app.shared.ui.manageitems

import app.shared.ui.manageitems.IManageableItem.ManageableItemType
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.REGULAR

/**
 * The flags are var, but the adapter changes them by copying, so a list already submitted to the
 * differ keeps its old values.
 */
data class ManageableRegularItem(
    private val itemId: String,
    val label: String,
    var isInVisibleGroup: Boolean,
    var canBeHidden: Boolean
) : IManageableItem {
    // IManageableItem is a Java interface: its getters are overridden as functions.
    override fun getId(): String = itemId

    override fun getType(): ManageableItemType = REGULAR
}
