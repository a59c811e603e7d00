package app.activity.navmenu

import android.content.Context
import sab.gt.activity.navmenu.accountmenu.AccountMenu
import app.shared.persistent.AppConfig

object NavMenuMapProvider : MenuItemsProvider() {
    override fun buildMenuItems(context: Context): Map<String, NavMenuItemDescriptor> {
        // The legacy flag picks which source builds the menu map: the legacy drawer's or the
        // account menu's, both keyed by item key.
        return if (AppConfig.instance.shouldShowLegacyMenu()) {
            NavMenuBuilder.buildMenuItems(context)
        } else {
            AccountMenu.buildMenuItems(context)
        }
    }

    val isAccountMenuEnabled: Boolean
        get() = NavMenuBuilder.isLorvaViaItemsAdded

    /** The menu items by key; forceFetch rebuilds them (the account drawer's name for getMenuItems). */
    fun getMenuItemMap(context: Context, forceFetch: Boolean): Map<String, NavMenuItemDescriptor> =
        getMenuItems(context, forceFetch)

    /** Drops the built items (after logout); the next use rebuilds them. */
    fun reset() = invalidateAsync()

    fun countFor(cookie: String?): Int {
        return NavMenuBuilder.getLinkIconRes(cookie)
    }
}
