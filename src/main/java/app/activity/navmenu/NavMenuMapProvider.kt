package app.activity.navmenu

import android.content.Context
import sab.gt.activity.navmenu.accountmenu.AccountMenu
import app.shared.persistent.AppConfig

object NavMenuMapProvider : MenuItemsProvider() {
    override fun buildMenuItems(context: Context): Map<*, *> {
        // The legacy flag picks which source builds the menu map; both return a map whose key and
        // value types are left open.
        return if (AppConfig.instance.shouldShowLegacyMenu()) {
            NavMenuBuilder.buildMenuItems2(context)
        } else {
            AccountMenu.buildMenuItems(context)
        }
    }

    val isAccountMenuEnabled: Boolean
        get() = NavMenuBuilder.isLorvaViaItemsAdded

    fun countFor(cookie: String?): Int {
        return NavMenuBuilder.getLinkIconRes(cookie)
    }
}
