package app.manage

import app.shared.persistent.PersistentSettingsApi

/**
 * Entry point of the manage-items storage models: layoutStore keeps the stored layouts (orders/
 * trades tabs, portfolio ribbon metrics) consistent after the user edited them.
 */
object EventBus {
    @JvmField
    val layoutStore = LayoutStore()

    class LayoutStore {
        /**
         * The edited orders/trades tabs: the stored order is kept and page types missing from it
         * are appended (the same normalisation as at start-up).
         */
        fun saveTabs(store: PersistentSettingsApi) {
            app.layoutconfig.EventBus.migrateOrdersTradesPages(store)
        }

        /** The edited ribbon metrics: when nothing ended up stored, the default metrics are seeded. */
        fun saveMetrics(store: PersistentSettingsApi) {
            if (store.getManageableItemConfig(RIBBON_KEY) == null) {
                app.layoutconfig.EventBus.seedPortfolioRibbonMetrics(store)
            }
        }

        /** Stores the default layout of the given storage key (what reset-to-default shows). */
        fun seedDefaults(storageKey: String, store: PersistentSettingsApi) {
            when (storageKey) {
                RIBBON_KEY -> app.layoutconfig.EventBus.seedPortfolioRibbonMetrics(store)
                TABS_KEY -> app.layoutconfig.EventBus.seedOrdersTradesPages(store)
            }
        }
    }

    const val RIBBON_KEY = "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY"
    const val TABS_KEY = "ORDERS_TRADES_PAGES"
}
