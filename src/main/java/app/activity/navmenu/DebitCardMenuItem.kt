package app.activity.navmenu

import app.cards.MaskedCard

/**
 * Leaf entry for one masked card; it has no children.
 */
class DebitCardMenuItem(card: MaskedCard, type: NavMenuItem.Type = NavMenuItem.Type.DEBIT_CARD) : MaskedCard(card), NavMenuItem {
    override val type = type

    override fun childItems(): List<NavMenuItem>? = null

    override val childCount: Int
        get() = 0
}
