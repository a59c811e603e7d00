/*
 * Builds an expandable section with one leaf entry per card the holder returns at construction;
 * the same mutable list is returned on every getChildren call.
 */
package app.activity.navmenu

class DebitCardsMenuItem(menuItemDebitCardHolder: DebitCardsItem) : NavMenuSection(NavMenuItem.Type.EXPANDABLE, menuItemDebitCardHolder) {
    private val cardItems: MutableList<NavMenuItem> = menuItemDebitCardHolder.getCards().map { DebitCardMenuItem(it) }.toMutableList()

    override fun getChildren(): MutableList<NavMenuItem> {
        return cardItems
    }

    override fun getChildCount(): Int = cardItems.size
}
