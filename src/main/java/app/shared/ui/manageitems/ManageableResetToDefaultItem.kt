package app.shared.ui.manageitems

import app.shared.ui.manageitems.IManageableItem.ManageableItemType
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.RESET_TO_DEFAULT

/**
 * Holds only an id, so the differ treats every instance with the same id as unchanged.
 */
data class ManageableResetToDefaultItem(
    override val id: String
) : IManageableItem {
    override val type: ManageableItemType get() = RESET_TO_DEFAULT
}
