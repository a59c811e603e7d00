package app.activity.navmenu

import android.content.Context
import sab.gt.activity.navmenu.accountmenu.AccountMenu
import app.shared.persistent.AppConfig

object NavMenuMapProvider : MenuItemsProvider() {
    override fun buildMenuItems(context: Context): Map<*, *> {
        // The legacy flag picks which source builds the menu map; both return a map whose key and
        // value types are left open.
        return if (AppConfig.shouldShowLegacyMenu()) {
            MenuDataSource.buildMenuItems2(context)
        } else {
            AccountMenu.buildMenuItems(context)
        }
    }

    val isAccountMenuEnabled: Boolean
        get() = MenuDataSource.isLorvaViaItemsAdded

    fun countFor(cookie: String?): Int {
        return MenuDataSource.getLinkIconRes(cookie)
    }
}
