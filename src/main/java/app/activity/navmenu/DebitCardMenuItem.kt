/*
 * Wraps a masked card as a leaf menu entry with no children, typed as a debit card unless another
 * type is given.
 */
package app.activity.navmenu

import app.cards.MaskedCard

class DebitCardMenuItem(card: MaskedCard, type: NavMenuItem.Type = NavMenuItem.Type.DEBIT_CARD) : MaskedCard(card), NavMenuItem {
    private val itemType = type

    override fun getType(): NavMenuItem.Type = itemType

    override fun getChildren(): List<NavMenuItem>? = null

    override fun getChildCount(): Int = 0
}
