package app.activity.navmenu

import account.AccountAnnotateData

class ExcessLiquidityMenuItem(public val annotateData: AccountAnnotateData) : NavMenuItem {

    override val type = NavMenuItem.Type.EXCESS_LIQUIDITY

    /**
     * Always returns a new empty list, never null.
     */
    override fun childItems(): List<NavMenuItem> {
        val children = mutableListOf<NavMenuItem>()
        return children
    }

    override val childCount: Int
        get() = 0

}
