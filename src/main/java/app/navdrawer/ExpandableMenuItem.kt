/*
 * Represents the expandable parent entry of the REST menu, which has exactly one ExpandedMenuItem
 * child. Each getItem call subscribes its observer to RestMenuContainers, which also starts the
 * one-time container load. collapse removes both the child's subscription and its own. When a
 * non-null container list arrives, an empty list refreshes the whole drawer and a non-empty one
 * refreshes only this item; a null list is ignored.
 */
package app.navdrawer

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import app.activity.navmenu.AbstractNavMenu
import app.activity.navmenu.BaseMenuItem
import app.activity.navmenu.NavMenuItem
import app.activity.navmenu.NavMenuItemDescriptor

/**
 * Parent item for REST Menu items.
 *
 */
internal class ExpandableMenuItem(
    private val context: Context,
    navigationDrawer: AbstractNavMenu,
    @StringRes labelRes: Int
) : BaseMenuItem(
    NavMenuItem.Type.EXPANDABLE, NavMenuItemDescriptor(
        context.getString(labelRes), null, null, null, null, null, null, "NULL",
        null, null
    )
) {
    private val observer: Observer<Any> = ExpandableChildrenObserver(navigationDrawer)
    private val children: List<ExpandedMenuItem> =
        listOf(ExpandedMenuItem(context, navigationDrawer))

    override fun getChildren(): List<ExpandedMenuItem> {
        return children
    }

    override fun getItem(): NavMenuItemDescriptor {
        // LiveData.observeForever does nothing when the same observer is already registered that
        // way, so repeated getItem calls keep a single subscription.
        RestMenuContainers.observeContainers(context, observer)
        return super.getItem()
    }

    fun collapse() {
        children[0].unobserve()
        RestMenuContainers.unobserveContainers(observer)
    }

    override fun getChildCount(): Int = children.size

    internal inner class ExpandableChildrenObserver(private val navigationDrawer: AbstractNavMenu) : Observer<Any> {
        override fun onChanged(o: Any) {
            onListChanged(o as List<DiscoverMenuItem>?)
        }

        private fun onListChanged(list: List<DiscoverMenuItem>?) {
            if (list != null) {
                val item = this@ExpandableMenuItem
                if (list.isEmpty()) {
                    navigationDrawer.refresh()
                } else {
                    navigationDrawer.refreshItem(item)
                }
            }
        }
    }
}
