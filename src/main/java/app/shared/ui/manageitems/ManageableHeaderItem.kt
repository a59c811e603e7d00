package app.shared.ui.manageitems

import app.shared.ui.manageitems.IManageableItem.ManageableItemType
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.HEADER

/**
 * Data class equality over id and label lets the differ detect a changed header title.
 */
data class ManageableHeaderItem(
    override val id: String,
    val label: String
) : IManageableItem {
    override val type: ManageableItemType get() = HEADER
}
