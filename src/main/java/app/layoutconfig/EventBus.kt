/*
 * Seeds and migrates two stored item-order settings through `initializeDefaults`. The
 * ribbon-metrics setting is written only when it is absent. The orders/trades pages setting is
 * either seeded with every page type in enum order, or rewritten so it holds every page type: the
 * stored entries come first in their saved order and any missing types are added after them. Each
 * write stores an empty available list.
 */
package app.layoutconfig

import java.util.stream.Collectors

import app.activity.account.PortfolioRibbonData
import app.shared.persistent.PersistentSettingsApi
import app.shared.ui.manageitems.ManageableItemConfig
import sab.gt.shared.orderstrades.OrdersTradesPageType

@Suppress("JoinDeclarationAndAssignment", "FoldInitializerAndIfToElvis")
object EventBus {
    /**
     * Reads the stored visible codes, maps each to a page type and appends every enum value not
     * yet present. It then writes the codes back. For example, stored [B, A] with enum order A, B,
     * C becomes [B, A, C]. Any stored available ids are replaced by an empty list.
     */
    fun migrateOrdersTradesPages(store: PersistentSettingsApi) {
        val config = store.getManageableItemConfig("ORDERS_TRADES_PAGES")
        if (config != null) {
            val visibleCodes = config.visibleItemIdList
            val visibleTypes: MutableList<OrdersTradesPageType> = visibleCodes.stream()
                .map { codeName: String -> OrdersTradesPageType.byCodeName(codeName) }
                .collect(Collectors.toList())
            // A contains check before each add keeps types that were already stored from being
            // duplicated.
            for (type in OrdersTradesPageType.values()) {
                if (!visibleTypes.contains(type)) {
                    visibleTypes.add(type)
                }
            }
            val normalizedCodes = visibleTypes.stream()
                .map { type -> type.codeName() }
                .collect(Collectors.toList())
            store.setManageableItemConfig(
                "ORDERS_TRADES_PAGES",
                ManageableItemConfig(normalizedCodes, ArrayList())
            )
        }
    }

    /**
     * Overwrites unconditionally with eight ids in this fixed order; only `initializeDefaults`
     * checks for an existing value first.
     */
    fun seedPortfolioRibbonMetrics(store: PersistentSettingsApi) {
        val visible: MutableList<String> = ArrayList()
        visible.add(PortfolioRibbonData.MARKET_VALUE.id)
        visible.add(PortfolioRibbonData.MAINTENANCE_MARGIN.id)
        visible.add(PortfolioRibbonData.EXCESS_LIQUIDITY.id)
        visible.add(PortfolioRibbonData.BUYING_POWER.id)
        visible.add(PortfolioRibbonData.SMA.id)
        visible.add(PortfolioRibbonData.DELTA.id)
        visible.add(PortfolioRibbonData.THETA.id)
        visible.add(PortfolioRibbonData.VEGA.id)
        store.setManageableItemConfig(
            "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY",
            ManageableItemConfig(visible, ArrayList())
        )
    }

    fun seedOrdersTradesPages(store: PersistentSettingsApi) {
        val pages: MutableList<String> = ArrayList()
        for (type in OrdersTradesPageType.values()) {
            pages.add(type.codeName())
        }
        store.setManageableItemConfig(
            "ORDERS_TRADES_PAGES",
            ManageableItemConfig(pages, ArrayList())
        )
    }

    /**
     * Both branches for the pages key end with a write, so after this call both keys hold a
     * config.
     */
    fun initializeDefaults(store: PersistentSettingsApi) {
        if (store.getManageableItemConfig("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") == null) {
            seedPortfolioRibbonMetrics(store)
        }
        if (store.getManageableItemConfig("ORDERS_TRADES_PAGES") == null) {
            seedOrdersTradesPages(store)
        } else {
            migrateOrdersTradesPages(store)
        }
    }
}
