package sab.gt.activity.navmenu.accountmenu

import portfolio.TradeLaunchpadManager
import app.activity.navmenu.NavMenuItemDescriptor

object AccountMenu {
    private fun formatBadgeOf(text: String): String = "of $text"

    internal class TradesBadge internal constructor() : NavMenuItemDescriptor.NavBadge {

        override fun getBadgeText(): String? {
            // Null, so no badge, when launchpad data or its badge value is absent; a value "3"
            // shows as "of 3".
            return TradeLaunchpadManager.getInstance().data?.badgeValue?.let { AccountMenu.formatBadgeOf(it) }
        }
    }
}
