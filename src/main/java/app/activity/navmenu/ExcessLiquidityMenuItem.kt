/*
 * Menu entry of excess-liquidity type that carries account annotation data and has no children;
 * each getChildren call returns a new empty list.
 */
package app.activity.navmenu

import account.AccountAnnotateData

class ExcessLiquidityMenuItem(public val annotateData: AccountAnnotateData) : NavMenuItem {

    override fun getType(): NavMenuItem.Type = NavMenuItem.Type.EXCESS_LIQUIDITY

    override fun getChildren(): List<NavMenuItem> {
        val children = mutableListOf<NavMenuItem>()
        return children
    }

    override fun getChildCount(): Int = 0

}
