/*
 * Caches a string-keyed map of menu item descriptors that a subclass builds lazily. Listeners are
 * told when the cache is dropped so they can fetch again. getMenuItems builds the map on the first
 * call or when forced, and invalidateAsync clears it and notifies on the thread runOnUiOrPlatform
 * chooses. The companion builders turn a caption, icon, target class and options into a descriptor
 * whose intent carries the open-in-root flag and any extras.
 */
package app.activity.navmenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.shared.util.BaseUIUtil
import java.util.concurrent.CopyOnWriteArrayList
import text.CoreUtils

abstract class MenuItemsProvider {
    private var cachedMenuItems: Map<String, NavMenuItemDescriptor>? = null

    /**
     * Copy-on-write, so notifyListeners can iterate safely while a listener adds or removes itself
     * inside its callback.
     */
    private val listeners: MutableList<MenuItemsListener> = CopyOnWriteArrayList()

    interface MenuItemsListener {
        fun onMenuItemsChanged()
    }

    /**
     * Duplicates are ignored, so each listener is called at most once per notification.
     */
    fun addListener(listener: MenuItemsListener) {
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun removeListener(listener: MenuItemsListener) {
        listeners.remove(listener)
    }

    fun notifyListeners() {
        listeners.forEach(MenuItemsProvider.MenuItemsListener::onMenuItemsChanged)
    }

    fun invalidateAsync() {
        BaseUIUtil.runOnUiOrPlatform {
            cachedMenuItems = null
            notifyListeners()
        }
    }

    /**
     * Returns the cached map unless it is null or forceFetch is true; a forced build also replaces
     * the cache. Example: the first call builds and stores the map, the second reuses it, and
     * after invalidateAsync the next call builds again.
     */
    fun getMenuItems(context: Context, forceFetch: Boolean = false): Map<String, NavMenuItemDescriptor> {
        var items = cachedMenuItems
        if (items == null || forceFetch) {
            items = buildMenuItems(context)
            cachedMenuItems = items
        }
        return items
    }

    protected abstract fun buildMenuItems(context: Context): Map<String, NavMenuItemDescriptor>

    companion object {
        fun buildItemWithBundle(context: Context?, caption: String?, lineCaption: String?, @DrawableRes iconId: Int, badgeType: NavMenuItemDescriptor.NavBadge?, targetClass: Class<*>?, dataKey: String? = null, dataValue: String? = null, shortCaption: String? = null, gotoClass: Class<*>? = null, openInRoot: Boolean = true, noCollapse: String? = null, expandHelper: String? = null, detailsResId: Int? = null, @StringRes specialDivideResId: Int? = null): NavMenuItemDescriptor {
            var extras: Bundle? = null
            // A bundle is created only when both key and value are non-empty; if either is null or
            // empty, the item gets no data extra.
            if (CoreUtils.isNotEmpty(dataKey) && CoreUtils.isNotEmpty(dataValue)) {
                extras = Bundle()
                extras.putString(dataKey, dataValue)
            }
            return buildItemWithIntent(context, caption, lineCaption, iconId, badgeType, targetClass, extras, shortCaption, gotoClass, openInRoot, noCollapse, expandHelper, detailsResId, specialDivideResId)
        }

        fun buildItem(context: Context?, caption: String?, lineCaption: String?, @DrawableRes iconId: Int, targetClass: Class<*>?, shortCaption: String? = null, gotoClass: Class<*>? = null, openInRoot: Boolean = true, @StringRes specialDivideResId: Int? = null): NavMenuItemDescriptor {
            // Plain items pass no badge, data pair, collapse flag, expand helper or details
            // resource.
            return buildItemWithBundle(context, caption, lineCaption, iconId, null, targetClass, null, null, shortCaption, gotoClass, openInRoot, null, null, null, specialDivideResId)
        }

        fun buildItemWithIntent(context: Context?, caption: String?, lineCaption: String?, @DrawableRes iconId: Int, badgeType: NavMenuItemDescriptor.NavBadge?, targetClass: Class<*>?, extras: Bundle? = null, shortCaption: String? = null, gotoClass: Class<*>? = null, openInRoot: Boolean = true, noCollapse: String? = null, expandHelper: String? = null, detailsResId: Int? = null, @StringRes specialDivideResId: Int? = null): NavMenuItemDescriptor {
            // Without a target class the intent is empty but still carries the flags added below.
            val intent = if (targetClass != null) BaseUIUtil.createIntent(context, targetClass) else Intent()
            intent.putExtra("open_in_root", openInRoot)
            noCollapse?.let { intent.putExtra("no_collapse", noCollapse) }
            // Extras are merged after the fixed keys, so a same-named key in the bundle overrides
            // open_in_root or no_collapse.
            extras?.let { intent.putExtras(extras) }
            return NavMenuItemDescriptor(caption, lineCaption, iconId, intent, badgeType, gotoClass, null, shortCaption, detailsResId, expandHelper, specialDivideResId)
        }
    }
}
