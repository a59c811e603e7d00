package app.activity.navmenu

class DebitCardsMenuItem(menuItemDebitCardHolder: DebitCardsItem) : NavMenuSection(NavMenuItem.Type.EXPANDABLE, menuItemDebitCardHolder) {
    /**
     * Child items are built once from the cards present at construction and are not refreshed
     * later.
     */
    private val children: List<NavMenuItem> = menuItemDebitCardHolder.cards.map { DebitCardMenuItem(it) }

    override fun childItems(): List<NavMenuItem> {
        return children
    }

    override val childCount: Int
        get() = children.size
}
