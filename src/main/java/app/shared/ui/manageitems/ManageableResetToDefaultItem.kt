package app.shared.ui.manageitems

import app.shared.ui.manageitems.IManageableItem.ManageableItemType
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.RESET_TO_DEFAULT

/**
 * Holds only an id, so the differ treats every instance with the same id as unchanged.
 */
data class ManageableResetToDefaultItem(
    private val itemId: String
) : IManageableItem {
    // IManageableItem is a Java interface: its getters are overridden as functions.
    override fun getId(): String = itemId

    override fun getType(): ManageableItemType = RESET_TO_DEFAULT
}
