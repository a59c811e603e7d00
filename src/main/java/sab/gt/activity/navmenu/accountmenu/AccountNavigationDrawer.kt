/*
 * Builds and maintains the account drawer menu. createMenuItems turns the keyed item map into an
 * ordered list and keeps references to the selector, action-button, transactions, alerts and
 * summary rows, so later events can refresh just those rows. Portfolio partitions, totals
 * visibility and counter changes are moved onto the UI thread before rows are refreshed. Listeners
 * are added in onResumeHook and removed in onPauseHook, and the totals listener also follows the
 * drawer's open and closed state.
 */
package sab.gt.activity.navmenu.accountmenu

import account.Account
import account.AccountListener
import android.app.Activity
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import api.LinkItem
import api.LinksListener
import app.activity.base.BaseActivity
import app.activity.navmenu.AbstractNavMenu
import app.activity.navmenu.NavMenuItem
import app.activity.navmenu.NavMenuMapProvider
import app.activity.navmenu.NavMenuSection
import app.activity.portfolio.PortfolioTotalsManager
import app.shared.util.LinksUtils
import app.uar.UarDataManager
import control.Control
import control.LinksCacheManager
import cookie.CookieReader
import links.LinksDescriptor
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager
import sab.gt.app.R
import shared.app.BaseTwsPlatform
import text.CoreUtils
import utils.MessageUtils

class AccountNavigationDrawer(view: View, activity: BaseActivity<*>) : AbstractNavMenu(view, activity), PortfolioTotalsManager.Listener, PortfolioListener {

    /**
     * Last account passed to updateAccount; it stays null until the first resume or account
     * callback.
     */
    private var currentAccount: Account? = null

    /**
     * Row references from the latest createMenuItems, kept so single rows can be refreshed; each
     * is reassigned on every build and is null when the map lacks its key, in which case the
     * refresh calls skip it.
     */
    private var accountSelectorItem: NavMenuItem? = null
    private var actionButtonsItem: NavMenuItem? = null

    /**
     * Refreshed from onCountersChanged; null when the map has no TRANSACTIONS or ALERTS entry.
     */
    private var transactionsItem: NavMenuItem? = null
    private var alertsItem: NavMenuItem? = null

    /**
     * Created once and reused across menu builds, so names and balances loaded from the last
     * partition persist when the list is rebuilt.
     */
    private var accountSummary: AccountSummaryItem? = null

    /**
     * Detaches all three listeners added in onResumeHook; removing the totals listener here also
     * covers a drawer that is still open when the activity pauses.
     */
    override fun onPauseHook() {
        super.onPauseHook()
        Control.getInstance().removeAccountListener(accountChangeListener)
        PortfolioTotalsManager.INSTANCE.removeListener(this)
        TradeLaunchpadManager.getInstance().removeListener(this)
    }

    override fun onResumeHook() {
        super.onResumeHook()
        Control.getInstance().addAccountListener(accountChangeListener)
        // The totals listener is added here only when the drawer is already open, because
        // onDrawerOpened will not fire again for a drawer that stays open.
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            PortfolioTotalsManager.INSTANCE.addListener(this, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
        }
        TradeLaunchpadManager.getInstance().addListener(this)
        // Picks up an account change that happened while the account listener was detached.
        updateAccount(Control.getInstance().getCurrentAccount())
    }

    /**
     * Rows are appended in a fixed order; each optional row appears only when the provider map has
     * its key, and the map value becomes the section's content.
     */
    override fun createMenuItems(activity: Activity?, isLinked: Boolean): MutableList<NavMenuItem> {
        val items: MutableList<NavMenuItem> = mutableListOf()

        // Without an activity the map cannot be fetched, so an empty list is returned and the
        // stored row fields keep their previous values.
        if (activity == null) {
            return mutableListOf()
        }

        val map = NavMenuMapProvider.getMenuItemMap(activity, isLinked)

        accountSelectorItem = map["ACCOUNT_SELECTOR"]?.let {
            NavMenuSection(NavMenuItem.Type.ACCOUNT_SELECTOR, it).also {
                items.add(it)
            }
        }

        map["NAV_MENU_DEPRECATION_BANNER"]?.let {
            // The banner section takes no map value; only the presence of the key matters.
            items.add(NavMenuSection(NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER, null))
        }

        map["ACCOUNT_SUMMARY"]?.let {

            // Reusing the existing summary keeps its loaded data, whereas a new one would show
            // empty fields until the next partition arrives.
            if (accountSummary == null) {
                accountSummary = AccountSummaryItem()
            }

            accountSummary?.let { p ->
                items.add(p)
            }
        }

        map["ALL_BALANCES"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ALL_BALANCES, it))
        }

        map["DEPOSIT_FUNDS"]?.let {
            // Deposit appears only when the cached transfer-funds deposit links match; when they
            // are not cached, they are requested and this build leaves the row out.
            addItemIfLinked(items, NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_TOP_ACTION_BUTTON, it), LinksDescriptor.TRANSFER_FUNDS_DEPOSIT)
        }

        // Action buttons are always added and kept for refresh on account change.
        actionButtonsItem = NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_ACTION_BUTTONS, null).also {
            items.add(it)
        }

        map["SESSION_PAUSED"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.SESSION_PAUSED, it))
        }

        map["PENDING_PORTAL_TASKS"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        map["DEBUG"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        map["EVENT_TRADER"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_PROMINENT_REDIRECT_ITEM, it))
        }

        map["CONFIG"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_COLOR_DOT_ITEM, it))
        }

        transactionsItem = map["TRANSACTIONS"]?.let {
            NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it).also {
                items.add(it)
            }
        }

        map["LORVAVIA_BANKING"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        alertsItem = map["ALERTS"]?.let {
            NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it).also {
                items.add(it)
            }
        }

        map["CRYPTO_PLUS"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        map["MESSAGE_CENTER"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        map["ACCOUNT_MENU_TWO_FACTOR"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        // Add Statements & Tax item only if there is a corresponding item among its links, otherwise omit it
        map["STATEMENTS_AND_TAX"]?.let {
            // keyedFirst is true here, so a cached list holding any item with an empty key adds
            // the row even when the specific link id is absent.
            addItemIfLinked(items, NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it), LinksDescriptor.STATEMENTS_AND_TAX, true)
        }

        // Add Transfer Positions item only if there is a corresponding item among its links, otherwise omit it
        map["TRANSFER_POSITIONS"]?.let {
            addItemIfLinked(items, NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it), LinksDescriptor.TRANSFER_POSITIONS)
        }

        map["HELP_AND_FEEDBACK"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        map["FRIEND_REFERRAL"]?.let {
            items.add(NavMenuSection(NavMenuItem.Type.FRIEND_REFERRAL, it))
        }

        // Ad link rows follow all mapped rows and come before the footer.
        addAdsLinkItems(items)

        // When LOG_OUT is mapped, a spacing row and the footer end the list; for example, with 12
        // rows so far, they become the 13th and 14th.
        val logoutIndex = if(map["LOG_OUT"] == null) -1 else items.size

        if (logoutIndex > -1) {
            items.add(NavMenuSection(NavMenuItem.Type.SPACING, null))
            items.add(NavMenuSection(NavMenuItem.Type.FOOTER, null))
        }

        return items
    }

    /**
     * Hands the partition to postPartitionUpdate, which applies it on the UI thread.
     */
    override fun onPartition(partition: Partition) {
        super<PortfolioTotalsManager.Listener>.onPartition(partition)
        postPartitionUpdate(partition)
    }

    override fun onVisibility(visible: Boolean) {
        super<PortfolioTotalsManager.Listener>.onVisibility(visible)
        val run = Runnable {
            refresh()
            accountSummary?.let { refreshItem(it) }
        }

        // Runs inline when already on the UI thread, otherwise it is queued on the activity.
        if (CookieReader.isUiThread()) {
            run.run()
        } else {
            activity.runOnUiThread(run)
        }
    }

    /**
     * The counters payload is not read; only the transactions and alerts rows are redrawn, posted
     * through BaseTwsPlatform.
     */
    override fun onCountersChanged(countersData: RecentQuotesCounters.CountersData?) {
        BaseTwsPlatform.post(Runnable {
            transactionsItem?.let { refreshItem(it) }
            alertsItem?.let { refreshItem(it) }
        })
    }

    /**
     * These scroll requests do nothing in this drawer.
     */
    override fun scrollToDebitCards() {}

    override fun scrollToTransfers() {}
    override fun scrollToTwoFactor() {}

    override fun getLayoutResId(): Int {
        return R.layout.drawer_layout
    }

    /**
     * After the base refresh, updateToolbarNavigationView is called once for each entry in
     * twsToolbars, each time with the same activity.
     */
    override fun refresh() {
        super.refresh()
        if (activity is BaseActivity<*>) {
            activity.twsToolbars.forEach {
                BaseActivity.updateToolbarNavigationView(activity)
            }
        }
    }

    /**
     * When the totals manager reports itself not visible, the summary is only marked expanded and
     * keeps its old data; otherwise it loads the partition, which resets expanded to false. Either
     * way the row is redrawn through refreshItemPayload.
     */
    private fun postPartitionUpdate(partition: Partition) {
        activity.runOnUiThread {
            accountSummary?.apply {
                if (PortfolioTotalsManager.INSTANCE.isVisible == false) {
                    expand()
                } else {
                    loadFromPartition(partition)
                }
                refreshItemPayload(this, Unit)
            }
        }
    }

    private fun updateAccount(account: Account?, forceRefresh: Boolean = false) {
        // Account listener callbacks pass forceRefresh, so they redraw even when the account is
        // unchanged. The call from onResumeHook redraws only when the account differs from the
        // stored one.
        if (forceRefresh || currentAccount != account) {
            currentAccount = account
            refresh()
            actionButtonsItem?.let { refreshItem(it) }
            accountSelectorItem?.let { refreshItem(it) }
        }
    }

    /**
     * Held in a field so that the same instance added in onResumeHook is removed in onPauseHook.
     */
    private val accountChangeListener = AccountListener { account: Account? -> updateAccount(account, true) }

    /**
     * Adds the item only if the cached links of the descriptor's type contain its link.
     * If the links are not cached yet, they are requested and the menu is refreshed once they match.
     */
    private fun addItemIfLinked(items: MutableList<NavMenuItem>,
                                navMenuItem: NavMenuItem,
                                linkType: LinksDescriptor,
                                keyedFirst: Boolean = false) {
        // The link type code selects which cached list to check, and the link id is then searched
        // within that list.
        val links = LinksCacheManager.getInstance().getLinks()
        val req = linkType.linkType().code
        val linkId = linkType.linkId()
        // The cache map is raw; its values are the link lists per link type code.
        @Suppress("UNCHECKED_CAST")
        val lkls = links[req] as List<LinkItem>?

        if(lkls == null) {
            // This build returns without the row; a failed request only logs the reason, sanitized
            // first, and the row stays out.
            UarDataManager.getOrRequestLinks(linkType.linkType(), object: LinksListener {
                override fun onFailure(reason: String?) {
                    MessageUtils.logError("Failed to get links for $req. Reason: ${CoreUtils.sanitize(reason)}")
                }

                override fun onLinksLoaded(linksMap: MutableMap<String, MutableList<LinkItem>>) {
                    linksMap[req]?.let {
                        // Applies the same empty-key and link-id test as the cached branch, so
                        // refresh() runs only when the row would be accepted.
                        val isKeyedFirst = keyedFirst && it.any { item -> item.isKeyEmpty() }
                        if (isKeyedFirst.not() && LinksUtils.containsAnyLink(it, linkId).not()) {
                            return
                        } else {
                            refresh()
                        }
                    }
                }
            })
            return
        } else {
            // Example: with keyedFirst false, a list lacking linkId returns before adding; with
            // keyedFirst true, one empty-key item is enough to add the row.
            val isKeyedFirst = keyedFirst && lkls.any { item -> item.isKeyEmpty() }
            if(isKeyedFirst.not() && LinksUtils.containsAnyLink(lkls, linkId).not()) {
                return
            }
            items.add(navMenuItem)
            return
        }
    }

    /**
     * Attached once at construction, so drawer open and close events are tracked before any
     * resume.
     */
    init {
        registerDrawerListener()
    }

    /**
     * The totals listener is attached only while the drawer is open and detached on close.
     * onResumeHook also attaches it when the drawer is already visible.
     */
    private fun registerDrawerListener() {
        addDrawerListener(object : DrawerLayout.DrawerListener {
            // Slide and state changes are unused, but the interface requires these methods.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerOpened(drawerView: View) {
                PortfolioTotalsManager.INSTANCE.addListener(this@AccountNavigationDrawer, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
            }

            override fun onDrawerClosed(drawerView: View) {
                PortfolioTotalsManager.INSTANCE.removeListener(this@AccountNavigationDrawer)
            }
        })
    }
}
