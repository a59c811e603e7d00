package app.shared.ui.manageitems

import app.shared.ui.manageitems.IManageableItem.ManageableItemType
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.HEADER

/**
 * Data class equality over id and label lets the differ detect a changed header title.
 */
data class ManageableHeaderItem(
    private val itemId: String,
    val label: String
) : IManageableItem {
    // IManageableItem is a Java interface: its getters are overridden as functions.
    override fun getId(): String = itemId

    override fun getType(): ManageableItemType = HEADER
}
