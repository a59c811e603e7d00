/*
 * Represents the child entry that holds the REST menu's container items as the base item's hidden
 * items. Reading those items subscribes an observer to RestMenuContainers. Each non-null list the
 * observer receives replaces the hidden items and refreshes this item in the drawer. unobserve,
 * called from the parent's collapse, ends the subscription.
 */
package app.navdrawer

import android.content.Context
import androidx.lifecycle.Observer
import app.activity.navmenu.AbstractNavMenu
import app.activity.navmenu.BaseMenuItem
import app.activity.navmenu.NavMenuItem

/**
 * Child item for dynamically loaded REST Menu items.
 *
 */
internal class ExpandedMenuItem(
    private val context: Context, navigationDrawer: AbstractNavMenu
) : BaseMenuItem(NavMenuItem.Type.EXPANDED, null) {
    private val observer: Observer<Any> = ExpandedChildrenObserver(navigationDrawer)

    override fun getHiddenItems(): List<DiscoverMenuItem> {
        RestMenuContainers.observeContainers(context, observer)
        // The cast relies on the base list holding only DiscoverMenuItem entries, which the
        // observer fills from container lists.
        return super.getHiddenItems() as List<DiscoverMenuItem>
    }

    fun unobserve() {
        RestMenuContainers.unobserveContainers(observer)
    }

    internal inner class ExpandedChildrenObserver(private val navigationDrawer: AbstractNavMenu) : Observer<Any> {
        override fun onChanged(o: Any) {
            onListChanged(o as List<DiscoverMenuItem>?)
        }

        private fun onListChanged(list: List<DiscoverMenuItem>?) {
            if (list != null) {
                val item = this@ExpandedMenuItem
                // Base list is replaced in place, without re-subscribing to the containers.
                val children = super@ExpandedMenuItem.getHiddenItems()
                children.clear()
                children.addAll(list)
                navigationDrawer.refreshItem(item)
            }
        }
    }
}
