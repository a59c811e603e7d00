package sab.gt.shared.orderstrades

import AlvoVik.LorvaViaClient
import app.compat.AndroidResources
import app.config.AppServices
import app.shared.persistent.UserPersistentStorage
import app.shared.recurringinvestment.RecurringInvestmentManager
import control.AllowedFeatures
import control.Control
import debug.DebugFlags
import lorvavia.LorvaViaPlatformAccessor
import sab.gt.app.R

/**
 * The pages (tabs) of the orders & trades screen. Which pages show, and in what order, follows the
 * user's "ORDERS_TRADES_PAGES" layout (edited in ManageItemsActivity) and each page's condition.
 */
enum class OrdersTradesPageType(private val codeName: String, private val titleResId: Int) {
    ORDERS("ORDERS", R.string.ORDERS),
    TRADES("TRADES", R.string.TRADES),
    TRANSACTIONS("TRANSACTIONS", R.string.TRANSACTIONS),
    RECURRING("RECURRING", R.string.RECURRING_INVESTMENTS),
    CARBON_TRANSACTIONS("CARBON_TRANSACTIONS", R.string.CARBON_OFFSETS),
    DIRECT_DEBITS("DIRECT_DEBITS", R.string.LORVAVIA_DIRECTDEBIT_TITLE),
    CHECK_HISTORY("CHECK_HISTORY", R.string.LORVAVIA_DIRECTDEBIT_TITLE_CHECK_2);

    fun codeName(): String = codeName

    fun title(): String = AndroidResources.getString(titleResId)

    /**
     * Whether the page is offered; a symbol filter leaves only the pages that list per-symbol data
     * (orders and trades).
     */
    fun enabledWithFilter(filterApplied: Boolean): Boolean {
        return when (this) {
            ORDERS, TRADES -> true
            TRANSACTIONS -> !filterApplied
            RECURRING -> !filterApplied && RecurringInvestmentManager.getInstance().hasAccounts()
            CARBON_TRANSACTIONS -> !filterApplied && AllowedFeatures.isImpactOnly() && AllowedFeatures.isCyneFenEnabled() &&
                    Control.getInstance().currentAccount?.isCyneFenAllowed() == true
            DIRECT_DEBITS -> !filterApplied && lorvaViaAllowed { debug, provider -> AllowedFeatures.isLorvaViaDirectDebitAllowed(debug, provider) }
            CHECK_HISTORY -> !filterApplied && lorvaViaAllowed { debug, provider -> AllowedFeatures.isLorvaViaDepositCheckAllowed(debug, provider) }
        }
    }

    companion object {
        private const val PAGES_KEY = "ORDERS_TRADES_PAGES"

        /** The banking pages need an activated app and the feature, as in the navigation menu. */
        private fun lorvaViaAllowed(feature: (Boolean, LorvaViaPlatformAccessor) -> Boolean): Boolean {
            val debug = DebugFlags.isDebugMode()
            val provider = LorvaViaPlatformAccessor(AppServices.environment().context())
            return LorvaViaClient.isAppActivatedLite2(debug, provider) && feature(debug, provider)
        }

        @JvmStatic
        fun byCodeName(codeName: String?): OrdersTradesPageType? = values().firstOrNull { it.codeName == codeName }

        /** The pages to show, in the user's order (pages the layout does not name follow in values() order). */
        @JvmStatic
        fun getPages(filterApplied: Boolean): List<OrdersTradesPageType> {
            val ordered = ArrayList<OrdersTradesPageType>()
            UserPersistentStorage.getInstance()?.getManageableItemConfig(PAGES_KEY)?.let { config ->
                config.visibleItemIdList.mapNotNullTo(ordered) { byCodeName(it) }
                values().filterTo(ordered) { !ordered.contains(it) && !config.availableItemIdList.contains(it.codeName) }
            } ?: ordered.addAll(values())
            return ordered.filter { it.enabledWithFilter(filterApplied) }
        }

        @JvmStatic
        fun pagesQty(): Int = getPages(false).size

        @JvmStatic
        fun byPosition(position: Int): OrdersTradesPageType? = getPages(false).getOrNull(position)

        /** Index of the page with this code name among the shown pages, or -1. */
        @JvmStatic
        fun resolvePageNameToIndex(codeName: String?): Int = getPages(false).indexOf(byCodeName(codeName))
    }
}
