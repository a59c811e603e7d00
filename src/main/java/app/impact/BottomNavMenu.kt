package app.impact

import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.activity.navmenu.NavMenuController
import app.activity.navmenu.NavMenuItemDescriptor
import sab.gt.app.R
import utils.TwsLocalBroadcastObserver

/**
 * Impact Bottom Navigation Menu.
 */
internal class BottomNavMenu constructor(contentView: View, context: AppCompatActivity) :
    NavMenuController(context, true) {

    /**
     * List of displayed menu item ids (labels).
     * The entries from this list will be shown as bottom navigation icons in a stable order
     * provided that corresponding configurations are present in [ImpactMenuItems].
     */
    private val menuItemIds = arrayOf(
        "IMPACT_MENU_ITEM_HOME",
        "IMPACT_MENU_ITEM_PORTFOLIO",
        "IMPACT_MENU_ITEM_WATCHLIST",
        "IMPACT_MENU_ITEM_EXPLORE",
        "IMPACT_MENU_ITEM_OPEN_ACCOUNT",
    )

    /**
     * Pre-formatted list of menu items (destinations).
     * The item [NavMenuItemDescriptor.displayTitle] will be shown as short icon description.
     */
    private val menuItems = mutableListOf<NavMenuItemDescriptor>()

    /**
     * List of menu item ids in the same order as [menuItems].
     * This list is used to determine if there are any menu items that became available or
     * unavailable between usages of the menu or in other words that rebuilding the menu is needed.
     */
    private val presentMenuIds = mutableListOf<String>()

    /**
     * Bottom Navigation view instance.
     */
    private val bottomNavigation: BottomNavigationView

    private val navigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener

    /**
     * The view is looked up before the menu is built because rebuildMenu clears and fills its
     * menu; a layout without it fails here rather than later.
     */
    init {
        bottomNavigation = contentView.findViewById<BottomNavigationView>(R.id.bottomNavigation)
            ?: throw IllegalStateException("Bottom nav menu view was not found")
        rebuildMenu()
        // The listener is created once and detached and reattached around every refresh, so
        // setting selectedItemId there does not trigger navigation.
        navigationItemSelectedListener =
            BottomNavigationView.OnNavigationItemSelectedListener { onNavigationItemSelected(it) }
        refresh()
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Tapping the already selected item broadcasts a scroll-up action instead of navigating
        // again.
        if (bottomNavigation.selectedItemId == item.itemId) {
            TwsLocalBroadcastObserver.sendActionWithParams("sab.gt.SCROLL_UP_ACTION")
        } else if (menuItems.size > item.itemId && menuItems[item.itemId].targetClass != null) {
            navigateTo(menuItems[item.itemId])
        }
        // Returning false leaves the selection to refresh, which marks the item whose activity
        // class matches the current activity.
        return false
    }

    private fun onItemLongClick(view: View): Boolean {
        // Returning true consumes the long click
        return true
    }

    /**
     * Clears all three lists together so indexes, ids and menu entries stay aligned.
     */
    private fun rebuildMenu() {
        menuItems.clear()
        presentMenuIds.clear()
        bottomNavigation.menu.clear()
        val fullMenuItems = ImpactMenuItems.getMenuItems(activity)
        menuItems.addAll(
            menuItemIds
                .onEach {
                    // Only ids with a configuration are recorded, keeping presentMenuIds in the
                    // same order as menuItems.
                    fullMenuItems[it]?.let { _ -> presentMenuIds.add(it) }
                }
                .mapNotNull { fullMenuItems[it] }
                .toMutableList()
        )
        menuItems.withIndex().forEach {
            // The list index is used as the item id, which onNavigationItemSelected and refresh
            // rely on.
            val bottomNavMenuItem = bottomNavigation.menu.add(
                Menu.NONE,
                it.index,
                Menu.NONE,
                it.value.displayTitle,
            )
            it.value.iconRes?.let { iconRes -> bottomNavMenuItem.setIcon(iconRes) }
        }
    }

    /**
     * Long clicks are consumed on every item view; this runs after each refresh because a rebuild
     * replaces the item views.
     */
    private fun attachLongClickListeners() {
        bottomNavigation.menu.let { menu ->
            (0 until menu.size()).forEach { index ->
                bottomNavigation.findViewById<View>(menu.getItem(index).itemId)?.let { navMenuItem ->
                    navMenuItem.setOnLongClickListener { onItemLongClick(it) }
                }
            }
        }
    }

    override fun refresh() {
        bottomNavigation.setOnNavigationItemSelectedListener(null)
        val fullMenuItems = ImpactMenuItems.getMenuItems(activity)
        // A rebuild is needed only when an id gained or lost its configuration since the last
        // build; otherwise the existing menu is reused.
        val menuNeedsRebuild = menuItemIds.any {
            val alreadyVisible = fullMenuItems[it] != null && !presentMenuIds.contains(it)
            val alreadyInvisible = fullMenuItems[it] == null && presentMenuIds.contains(it)
            return@any alreadyVisible || alreadyInvisible
        }
        if (menuNeedsRebuild) {
            rebuildMenu()
        }
        menuItems.forEachIndexed { index, item ->
            if (item.matchesActivityClass(activity)) {
                bottomNavigation.selectedItemId = index
            }
        }
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener)
        attachLongClickListeners()
    }
}
