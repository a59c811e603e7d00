/*
 * Builds and maintains a bottom navigation bar from a comma-separated list of item ids kept in
 * UserPersistentStorage, falling back to fixed default lists when nothing valid is stored.
 * refresh() runs at construction and again on pause whenever the stored list differs from m_menu.
 * It rebuilds the menu only when its cached key, hash or validity check says so, then marks the
 * item for the current screen and reattaches the listeners. Each menu item's id is its index in
 * m_menu, which is how clicks map back to id strings. Long presses open the editor screen, and a
 * one-time popup hint or a counted inline hint may be shown through posted checks.
 */
package app.activity.navmenu

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.transition.TransitionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import sab.gt.app.R
import app.compat.AndroidResources
import app.galmeria.NavigateAwayListener
import shared.app.BaseClient
import app.shared.persistent.PersistentSettingsApi
import app.shared.persistent.UserPersistentStorage
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import text.CoreUtils
import utils.TwsLocalBroadcastObserver
import kotlin.math.min

/**
 *  Adapter around Bottom Navigation View.<br>
 *
 *  Allows users to choose N primary menu item and Bottom Nav is dynamically adjusting itself by tracking events<br>
 *  from Bottom Navigation Edit Screen.
 */
class BottomNavMenu(contentView: View, context: AppCompatActivity) : NavMenuController(context, true) {

    /**
     * hintShown lives in the companion, so it is shared by every instance for the life of the
     * process, not per screen.
     */
    companion object MenuHelper {

        // Avoid showing the hint onto the screen multiple x times
        var hintShown = false

        /**
         * Adds the key only when the map has a descriptor for it, so callers keep a fixed order
         * but drop ids the current map lacks.
         */
        fun addIfPresent(map: Map<String, NavMenuItemDescriptor>, list: ArrayList<String>, key: String) {
            if (map.containsKey(key))
                list.add(key)
        }
        /**
         * Null gives an empty list. Nothing is trimmed, so "PORTFOLIO,TRADE" gives [PORTFOLIO,
         * TRADE], but any spaces around commas stay part of the ids.
         */
        fun parseMenuIds(bottomMenuId: String?): ArrayList<String> {
            val result = ArrayList<String>()
            if (bottomMenuId == null) return result
            bottomMenuId.split(",").forEach { result.add(it) }
            return result
        }
        /**
         * Every call made while HOMEPAGE exists clears the legacy id. So the six-item list is
         * returned only on the first call after a legacy value containing ORDERS_TRADES was
         * stored, and later calls get the five-item list.
         */
        fun defaultMenuIds(context: Context): ArrayList<String> {
            val storage = UserPersistentStorage.getInstance()
            if (loadItemMap(context).containsKey("HOMEPAGE")) {
                val legacyBottomId = storage?.getBottomMenuIdLegacy()
                storage?.setBottomMenuIdLegacy(null)
                return if (!CoreUtils.isEmpty(legacyBottomId) && parseMenuIds(legacyBottomId).contains("ORDERS_TRADES")) {
                    arrayListOf("HOMEPAGE", "PORTFOLIO", "TRADE", "QUOTES", "ORDERS_TRADES", "MARKETS")
                } else {
                    arrayListOf("HOMEPAGE", "PORTFOLIO", "TRADE", "QUOTES", "MARKETS")
                }
            }
            // These ids are not checked against the map here; refresh drops any that have no
            // descriptor.
            return arrayListOf("PORTFOLIO", "ORDERS_TRADES", "TRADE", "QUOTES", "MARKETS")
        }
        /**
         * Inverse of parseMenuIds: ["A","B"] gives "A,B". The result is both stored and compared
         * with menuKey.
         */
        fun joinMenuIds(ids: List<String>): String {
            val sb = StringBuilder()
            ids.forEachIndexed { index, id ->
                if (index > 0) sb.append(",")
                sb.append(id)
            }
            return sb.toString()
        }
        private fun loadItemMap(context: Context): Map<String, NavMenuItemDescriptor> {
            return NavMenuMapProvider.getMenuItems(context)
        }
        /**
         * Fixed order that refresh uses to top up a menu that lost items; only ids present in the
         * map are kept.
         */
        fun allowedMenuIds(context: Activity): ArrayList<String> {
            val menuItemMap = loadItemMap(context)
            val ordered = ArrayList<String>()
            addIfPresent(menuItemMap, ordered, "HOMEPAGE")
            addIfPresent(menuItemMap, ordered, "PORTFOLIO")
            addIfPresent(menuItemMap, ordered, "TRADE")
            addIfPresent(menuItemMap, ordered, "SEARCH")
            addIfPresent(menuItemMap, ordered, "QUOTES")
            addIfPresent(menuItemMap, ordered, "MARKETS")
            addIfPresent(menuItemMap, ordered, "ORDERS_TRADES")
            return ordered
        }
    }

    private val bottomNavView: BottomNavigationView = contentView.findViewById(R.id.bottomNavigation)
    private var hintView: TextView? = contentView.findViewById(R.id.bottomNavigationHint)
    /**
     * menuHash and menuKey snapshot the last built menu so refresh can skip rebuilding; menuKey
     * joins only the ids actually added to the view.
     */
    var menuHash = 0
    var menuKey: String? = null
    /**
     * Index into m_menu of the item matching the current screen, or -1 when none matches.
     */
    private var selectedIndex = -1
    lateinit var m_menu: ArrayList<String>
    /**
     * item.itemId is an index into m_menu. Tapping the already selected item, unless it is SEARCH,
     * broadcasts a scroll-up instead of navigating. Returning false keeps the view from checking
     * the item itself; refresh draws the selection.
     */
    private val navListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        if (selectedIndex == item.itemId && m_menu[item.itemId] != "SEARCH") {
            TwsLocalBroadcastObserver.sendActionWithParams("sab.gt.SCROLL_UP_ACTION")
            return@OnNavigationItemSelectedListener false
        }

        val id = m_menu[item.itemId]
        val menuItemMap = loadItemMap(activity)
        val descriptor = menuItemMap[id]
        if (descriptor == null) {
            logger.err("Click on invalid bottom nav menu item: $id (menu items count=${menuItemMap.size})")
        } else {
            navigateTo(descriptor)
        }
        false
    }
    /**
     * navListener is initialized above this block, and refresh assigns m_menu before any click can
     * reach the listener.
     */
    init {
        refresh()
        postHintCheck()
    }
    override fun onPauseHook() {
        super.onPauseHook()
        val storage = UserPersistentStorage.getInstance()
        // Rebuilds when the editor has stored a different list. Because refresh may swap TRADE and
        // SEARCH inside m_menu, this comparison can also differ after such a swap.
        if (storage?.getBottomMenuId() != joinMenuIds(m_menu))
            refresh()
    }

    fun getHintText(): CharSequence {
        val hintText: CharSequence =
            if (m_menu.contains("ORDERS_TRADES")) {
                AndroidResources.getString(R.string.NAVMENU_BOTTOM_HINT_ORDER)
            } else {
                AndroidResources.getString(R.string.NAVMENU_BOTTOM_HINT_ADD_TRANSACTIONS)
            }
        return hintText
    }

    /**
     * Persists the defaults so the next refresh parses them, and records whether ORDERS_TRADES is
     * among them.
     */
    private fun initDefaultMenuItems(items: ArrayList<String>, storage: PersistentSettingsApi?) {
        m_menu = items
        val bottomMenuIds = joinMenuIds(items)
        storage?.setBottomMenuId(bottomMenuIds)
        storage?.setBottomMenuHasTransactions(items.contains("ORDERS_TRADES"))
        logger.log("BottomNavMenu initDefaultMenuItems(), items: $bottomMenuIds", true)
    }

    /**
     * Any id without a descriptor fails the check and forces a rebuild in refresh.
     */
    private fun isMenuValid(map: Map<String, NavMenuItemDescriptor>): Boolean {
        for (itemId in m_menu) {
            if (!map.containsKey(itemId)) {
                logger.log("BottomNavigationMenu is invalid because of menu item: $itemId", true)
                return false
            }
        }
        return true
    }

    private fun openEditor() {
        val it = BaseUIUtil.createIntent(activity, BottomNavigationEditorActivity::class.java)
        activity.startActivityForResult(it, RequestCodes.BOTTOM_NAV_EDITOR)
    }

    /**
     * Each child of the menu view gets the listener. A host implementing NavigateAwayListener runs
     * its own step first and opens the editor from the callback. Returning true consumes the long
     * press.
     */
    private fun attachLongClickListeners(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            child?.setOnLongClickListener {
                val host = activity
                if (host is NavigateAwayListener) {
                    host.navigateAway { openEditor() }
                } else {
                    openEditor()
                }
                true
            }
        }
    }

    override fun refresh() {
        val storage = UserPersistentStorage.getInstance()
        val bottomMenuIdSetting = storage?.getBottomMenuId()
        // Detached so that setting selectedItemId below does not trigger navigation; it is
        // reattached after the selection is drawn.
        bottomNavView.setOnNavigationItemSelectedListener(null)
        // Computed on every refresh, which also clears the legacy id as a side effect.
        val defaultMenuIds = defaultMenuIds(activity)
        if (bottomMenuIdSetting != null) {
            val parsedMenuIds = parseMenuIds(bottomMenuIdSetting)
            // A stored list without HOMEPAGE is replaced by the defaults whenever HOMEPAGE exists,
            // overwriting the saved choice.
            if (!parsedMenuIds.contains("HOMEPAGE") && defaultMenuIds.contains("HOMEPAGE")) {
                initDefaultMenuItems(defaultMenuIds, storage)
            } else {
                m_menu = parsedMenuIds
            }
        } else {
            initDefaultMenuItems(defaultMenuIds, storage)
        }

        for (item in m_menu) {
            val descriptor = loadItemMap(activity)[item]
            var isSelected = descriptor != null && descriptor.matchesActivityClass(activity)

            // The trade launchpad fragment hosted in a single-fragment activity counts as
            // selecting a TRADE or SEARCH slot even though the activity class does not match.
            if (!isSelected && (item == "SEARCH" || item == "TRADE")) {
                val host = activity
                if (host is BaseSingleFragmentActivity<*>) {
                    isSelected = host.fragment()?.javaClass?.name == TwsTradeLaunchpadFragment::class.java.name
                }
            }

            // indexOf returns the first occurrence, so duplicate ids share one index. A
            // non-matching item clears the selection only if it held that index.
            val index = m_menu.indexOf(item)
            if (isSelected) {
                selectedIndex = index
            } else if (selectedIndex == index) {
                selectedIndex = -1
            }
        }

        // Guards against an index left over from a longer previous menu.
        if (selectedIndex >= m_menu.size)
            selectedIndex = -1

        // The selected TRADE slot is shown as SEARCH, and any unselected SEARCH reverts to TRADE.
        // For example, [HOMEPAGE,PORTFOLIO,TRADE] on the launchpad with selectedIndex 2 becomes
        // [HOMEPAGE,PORTFOLIO,SEARCH].
        if (selectedIndex != -1 && (CoreUtils.stringsEqual(m_menu[selectedIndex], "TRADE") || CoreUtils.stringsEqual(m_menu[selectedIndex], "SEARCH"))) {
            m_menu[selectedIndex] = "SEARCH"
        }
        else if (m_menu.contains("SEARCH")){
            m_menu[m_menu.indexOf("SEARCH")] = "TRADE"
        }
        val defaultMenuItems = loadItemMap(activity)
        // A rebuild is skipped only if the ids, their validity, a non-empty view and the list hash
        // all match the last build.
        val isMenuUpToDate = (
                joinMenuIds(m_menu) == menuKey &&
                isMenuValid(defaultMenuItems) &&
                bottomNavView.menu.size() != 0 &&
                menuHash == m_menu.hashCode()
                )

        if (!isMenuUpToDate) {
            bottomNavView.menu.clear()
            val filledMenuIds = allowedMenuIds(activity)
            val addedItems = ArrayList<String>()
            val menuItemsSize = m_menu.size
            var i = 0
            // Ids without a descriptor are removed without advancing i, so the next id slides into
            // slot i. Example: [PORTFOLIO,X,TRADE] with X unknown has target size 3. It adds
            // PORTFOLIO, removes X, adds TRADE, then tops up with the first allowed id not already
            // present.
            while (bottomNavView.menu.size() < menuItemsSize && i < m_menu.size) {
                val id = m_menu[i]
                val descriptor = defaultMenuItems[id]
                if (descriptor != null) {
                    i++
                    addedItems.add(id)
                    // The menu item id is the id's index in m_menu; the listener and
                    // selectedItemId both rely on this.
                    val menuId = m_menu.indexOf(id)
                    val menuItem = bottomNavView.menu
                        .add(0, menuId, 0, descriptor.displayTitle)
                    descriptor.iconRes?.let { menuItem.setIcon(it) }
                } else {
                    m_menu.remove(id)
                }
                // Top up the menu with allowed items that are not yet shown
                if (i == m_menu.size && i < menuItemsSize) {
                    var added = 0
                    var j = 0
                    // Adds only as many ids as are missing and never TRADE or SEARCH, so the outer
                    // loop goes on to add them.
                    while (added < menuItemsSize - i && j < filledMenuIds.size) {
                        val itemId = filledMenuIds[j]
                        if (itemId !in m_menu && itemId != "TRADE" && itemId != "SEARCH") {
                            m_menu.add(itemId)
                            added++
                        }
                        j++
                    }
                }
            }
            menuHash = m_menu.hashCode()
            menuKey = joinMenuIds(addedItems)
            logger.log("Performed refreshMenuItems(), current items: $menuKey", true)
        }

        // The selected item gets secondaryRes as its icon, and the others are unchecked with their
        // primary icon. The item id equals the index, so selectedItemId can take selectedIndex.
        if (selectedIndex != -1 && selectedIndex < bottomNavView.menu.size()) {
            val size = bottomNavView.menu.size()
            for (i in 0 until size) {
                val item = m_menu[i]
                val descriptor = defaultMenuItems[item]
                val menuItem = bottomNavView.menu.getItem(i)
                if (i == selectedIndex) {
                    descriptor?.secondaryRes?.let {
                        menuItem.setIcon(it)
                    }
                } else {
                    menuItem.isChecked = false
                    descriptor?.iconRes?.let { menuItem.setIcon(it) }
                }
            }
            bottomNavView.selectedItemId = selectedIndex
        } else {
            // Non-exclusive checking lets every item be unchecked, so no item appears selected.
            bottomNavView.menu.setGroupCheckable(0, true, false)
            for (i in 0 until bottomNavView.menu.size()) {
                val menuItem = bottomNavView.menu.getItem(i)
                menuItem.isChecked = false
                val descriptor = defaultMenuItems[m_menu[i]]
                descriptor?.iconRes?.let{ item ->
                    menuItem.setIcon(item)
                }
            }
        }
        bottomNavView.setOnNavigationItemSelectedListener(navListener)
        val parent = bottomNavView.getChildAt(0) as ViewGroup
        // Ends pending transitions on the item container so the rebuilt items show without a
        // running animation.
        TransitionManager.endTransitions(parent)
        (bottomNavView.getChildAt(0) as ViewGroup?)?.let { group ->
            group.post { attachLongClickListeners(group) }
        }
        showHintWhenEligible()
    }

    /**
     * Re-runs both the popup and the inline hint checks.
     */
    fun refreshBottomNav() {
        postHintCheck()
        showHintWhenEligible()
    }

    private fun showHintPopup(view: View) {
        // SMS authentication, a finishing activity or a detached view suppresses the popup.
        if (!view.isAttachedToWindow || activity.isFinishing || BaseClient.getInstance().isSmsAuthRequired()) return
        val smallestPoint = Point()
        view.display.getRealSize(smallestPoint)

        val xyPoint = IntArray(2)
        view.getLocationOnScreen(xyPoint)
        val popupWindow = PopupWindow(view.context, null, R.attr.popupMenuStyle)
        popupWindow.isFocusable = true
        val contentView = LayoutInflater.from(view.context).inflate(R.layout.bottom_nav_hint_popup, null)
        val margin = AndroidResources.getDimensionPixels(R.dimen.general_gap)
        popupWindow.width = view.width - margin * 2
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = contentView
        popupWindow.setBackgroundDrawable(
            AppCompatResources.getDrawable(view.context, R.color.rules_gray_dark)
        )
        // The y offset is from the screen bottom: with a display height of 2000, a view top of
        // 1850 and a margin of 16, y = 166, which puts the popup 16 pixels above a 150-pixel-tall
        // bar.
        popupWindow.showAtLocation(view, Gravity.START or Gravity.BOTTOM,
                                   xyPoint[0] + margin, smallestPoint.y - xyPoint[1] + margin)
        contentView?.findViewById<TextView?>(R.id.message)?.setText(getHintText())
        val storage = UserPersistentStorage.getInstance()
        // Recording the popup in storage and in hintShown keeps the inline hint from also
        // appearing.
        storage?.setBottomHelpPopupShown(true)
        hintShown = true
    }

    private fun postHintCheck() {
        // Posted so the view is laid out before its screen location is measured.
        bottomNavView.getChildAt(0)?.post {
            val storage = UserPersistentStorage.getInstance()
            if (storage != null && !storage.isBottomHelpPopupShown()) {
                showHintPopup(bottomNavView)
            }
        }
    }

    private fun showHintWhenEligible() {
        if (BaseClient.getInstance().isSmsAuthRequired()) return
        val storage = UserPersistentStorage.getInstance()
        // While the popup has not yet been recorded as shown, the inline hint is skipped for the
        // rest of the process, giving the popup priority.
        if (storage != null && !storage.isBottomHelpPopupShown()) {
            hintShown = true
            return
        }
        if (hintShown) return
        val group = bottomNavView.getChildAt(0) as ViewGroup? ?: return
        group.post {
            // Checked again because a posted popup check may have run first.
            if (hintShown) return@post
            val isBottomMenuEdited = storage?.isBottomMenuEdited() ?: false
            val bottomMenuHintCounter = storage?.getBottomMenuHintCounter() ?: 0
            val isSmsAuthRequired = BaseClient.getInstance().isSmsAuthRequired()
            // The inline hint stops once the user has edited the menu or after 5 showings, counted
            // across sessions.
            if (isBottomMenuEdited || isSmsAuthRequired || bottomMenuHintCounter >= 5) return@post
            hintView?.text = getHintText()
            NavMenuHintAnimator.animateHint(group, hintView)
            hintShown = true
            storage?.setBottomMenuHintCounter(min(bottomMenuHintCounter + 1, 5))
        }
    }

}
