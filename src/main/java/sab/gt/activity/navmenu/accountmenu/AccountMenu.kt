/*
 * Assembles a fresh key-to-descriptor map for the account drawer on every call. Shared entries are
 * taken from NavMenuBuilder's result and stored under the same or new keys, and the orders entry
 * is rebuilt as TRANSACTIONS with a live trades badge. Some entries depend on login state, the
 * banner-dismissed flag, the global pause and the crypto feature. The three link entries and the
 * two sub-screen entries are added on every call, and the result is a HashMap, so it has no order.
 */
package sab.gt.activity.navmenu.accountmenu

import android.content.Context
import app.activity.navmenu.NavMenuBuilder
import app.client.Client
import app.compat.AndroidResources
import app.shared.persistent.AppConfig
import control.Control
import links.LinksDescriptor
import portfolio.TradeLaunchpadManager
import app.activity.navmenu.NavMenuItemDescriptor
import sab.gt.app.R
import ssoserver.SsoAction

object AccountMenu {
    /**
     * Only TradesBadge calls this; the count string is prefixed and never parsed.
     */
    private fun formatBadgeOf(text: String): String = "of $text"

    /**
     * The text is read on each access of badgeText, so it follows the launchpad data at that
     * moment, not at menu build time.
     */
    internal class TradesBadge internal constructor() : NavMenuItemDescriptor.NavBadge {

        override val badgeText: String?
            // The trades count ("t"); null, so no badge, when launchpad data or the count is absent; "3"
            // shows as "of 3".
            get() = TradeLaunchpadManager.getInstance().data?.total?.let { AccountMenu.formatBadgeOf(it) }
    }

    /**
     * The items of the account menu (AccountNavigationDrawer), by key. The entries it shares with
     * the legacy menu come from NavMenuBuilder; the account drawer shows the sections in its own
     * order.
     */
    fun buildMenuItems(context: Context): MutableMap<String, NavMenuItemDescriptor> {
        val common = NavMenuBuilder.buildMenuItems(context)
        val map: MutableMap<String, NavMenuItemDescriptor> = HashMap()
        // Entries shared with the legacy menu, under the account menu's keys.
        fun copy(from: String, to: String = from) {
            // A key missing from the shared items is skipped without error, and the same
            // descriptor object is stored, not a copy.
            common[from]?.let { map[to] = it }
        }
        copy("PENDING_PORTAL_TASKS")
        copy("DEBUG")
        copy("EVENT_TRADER")
        copy("CONFIG")
        copy("ALERTS")
        copy("FRIEND_REFERRAL")
        copy("ACCOUNT", "ALL_BALANCES")
        copy("LORVAVIA_TWO_FACTOR", "ACCOUNT_MENU_TWO_FACTOR")
        // This does the same as copy from DEPOSIT_CHECK to LORVAVIA_BANKING.
        common["DEPOSIT_CHECK"]?.let { map["LORVAVIA_BANKING"] = it }
        common["ORDERS_TRADES"]?.let {
            // TRANSACTIONS keeps the orders entry's subtitle, icon, intent, target class,
            // navTarget, label and extra data, but gets its own title, its own tag and a
            // TradesBadge. It is absent when ORDERS_TRADES is.
            map["TRANSACTIONS"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.TRANSACTIONS), it.subtitle,
                it.iconRes, it.intent, TradesBadge(), it.targetClass, it.navTarget, "Transactions", it.labelRes, it.extraData)
        }

        val control = Control.getInstance()
        val loggedIn = Client.getInstance().isLoggedIn
        // The selector, summary and log-out entries exist only while logged in. The selector's
        // title is the current account code, which is null when there is no current account.
        if (loggedIn) {
            map["ACCOUNT_SELECTOR"] = NavMenuItemDescriptor(control.currentAccount?.accountCode, null, null, null,
                null, null, null, "AccountSelector", null, null)
            map["ACCOUNT_SUMMARY"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.ACCOUNT), null, null, null,
                null, null, null, "AccountSummary", null, null)
            map["LOG_OUT"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.LOG_OUT), null, null, null,
                null, null, null, "LogOut", null, null)
        }
        // The banner entry has no title and stays in the map until the dismissed flag is set in
        // AppConfig.
        if (!AppConfig.instance.getNavMenuDeprecationBannerDismissed()) {
            map["NAV_MENU_DEPRECATION_BANNER"] = NavMenuItemDescriptor(null, null, null, null,
                null, null, null, "NavMenuDeprecationBanner", null, null)
        }
        if (Control.isGlobalPaused()) {
            map["SESSION_PAUSED"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.SESSION_PAUSED), null, null, null,
                null, null, null, "SessionPaused", null, null)
        }
        if (control.allowedFeatures().isCryptoPlusEnabled) {
            map["CRYPTO_PLUS"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.CRYPTO_PLUS), null, null, null,
                null, null, SsoAction.CRYPTO, "CryptoPlus", null, null)
        }
        // Link entries: shown by the drawer only when the server sent the link.
        map["DEPOSIT_FUNDS"] = linkItem(R.string.DEPOSIT_FUNDS, "DepositFunds", LinksDescriptor.TRANSFER_FUNDS_DEPOSIT)
        map["MESSAGE_CENTER"] = linkItem(R.string.MESSAGE_CENTER, "MessageCenter", LinksDescriptor.MESSAGE_CENTER)
        map["TRANSFER_POSITIONS"] = linkItem(R.string.TRANSFER_POSITIONS, "TransferPositions", LinksDescriptor.TRANSFER_POSITIONS)
        // Sub-screens of the account menu.
        map["STATEMENTS_AND_TAX"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.STATEMENTS_AND_TAX), null, null,
            AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.StatementsAndTax),
            null, AccountMenuSubActivity::class.java, null, "StatementsAndTax", null, null)
        // Each sub-screen entry names AccountMenuSubActivity as its target class and also gives an
        // intent that selects the screen type.
        map["HELP_AND_FEEDBACK"] = NavMenuItemDescriptor(AndroidResources.getString(R.string.HELP_AND_FEEDBACK), null, null,
            AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.HelpAndFeedBack),
            null, AccountMenuSubActivity::class.java, null, "HelpAndFeedback", null, null)
        return map
    }

    /**
     * Link items carry only a title, a tag and the LinksDescriptor, and their intent and target
     * class stay null.
     */
    private fun linkItem(titleResId: Int, tag: String, link: LinksDescriptor) =
        NavMenuItemDescriptor(AndroidResources.getString(titleResId), null, null, null, null, null, null, tag,
            null, null, null, null, link, null)
}
