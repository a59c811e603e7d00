/*
 * An expandable menu section with one child, a TwoFactorHelpMenuItem created at construction.
 * getChildren returns that same mutable list, so changes made by callers change the child count.
 */
package app.activity.navmenu

import android.content.Context

class TwoFactorMenuItem2(
        menuItemTwoFactorHolder: MenuItemTwoFactorHolder,
        context: Context
) : NavMenuSection(NavMenuItem.Type.EXPANDABLE, menuItemTwoFactorHolder) {

    private val items: MutableList<NavMenuItem> = mutableListOf(TwoFactorHelpMenuItem(context, menuItemTwoFactorHolder))

    override fun getChildren(): MutableList<NavMenuItem> {
        return items
    }

    override fun getChildCount(): Int = items.size
}
