package app.activity.navmenu

import android.content.Context

class TwoFactorMenuItem2(
        menuItemTwoFactorHolder: MenuItemTwoFactorHolder,
        context: Context
) : NavMenuSection(NavMenuItem.Type.EXPANDABLE, menuItemTwoFactorHolder) {

    /**
     * The expandable section has exactly one child, the help item, built once when the section is
     * created.
     */
    private val items = listOf(TwoFactorHelpMenuItem(context, menuItemTwoFactorHolder))

    override fun childItems(): List<*>? {
        return items
    }

    override val childCount: Int
        get() = items.size
}
