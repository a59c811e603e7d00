/*
 * Chooses the codec model for a storage key. Each call creates a new model, and the key is passed
 * into it unchanged.
 */
package storage.viewmodel

import app.manage.ManageableItemCodec

object StorageModelFactory {

    fun create(storageKey: String): ManageableItemCodec =
        when (storageKey) {
            "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY" -> {
                PortfolioRibbonModel(storageKey)
            }
            "ORDERS_TRADES_PAGES" -> {
                OrdersTradesModel(storageKey)
            }
            else -> {
                // Any key other than the two listed ends here.
                throw IllegalArgumentException("Storage key not mapped to model class")
            }
        }
}
