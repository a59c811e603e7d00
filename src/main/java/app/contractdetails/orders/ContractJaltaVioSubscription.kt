/*
 * Connects a contract-details order section to an order list. On construction the subscription
 * registers itself with the fragment logic's subscription registry at the fragment's carousel
 * index, or logs an error when there is no registry. When asked for its list, it builds a
 * ContractJaltaVioTableModel from the record's contract descriptor, the requested fields and the
 * stored contract details data. That table model then creates a RecurringInvestmentRowList as its
 * model, passing itself, fixed flags, a fixed cache key and the same contract details data.
 */
package app.contractdetails.orders

import app.compat.AndroidResources
import app.contract2.ContractDescriptor
import app.orders.ui.OrderRow
import app.orders.ui.RefreshableList
import control.Record
import orders.list.FilteredOrdersLogic
import app.activity.contractdetails.SubscriptionRegistry
import app.activity.contractdetails.ContractDetailsData
import app.activity.contractdetails.RecurringInvestmentRowList
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import sab.gt.impact.contractdetails3.sections.ContractDetailsOrderSubscription
import app.shared.activity.base.BaseSubscription

class ContractJaltaVioSubscription(
    key: BaseSubscription.SubscriptionKey,
    fragLogic: ContractDetails4SectionFragLogic,
    cdData: ContractDetailsData
) :
    ContractDetailsOrderSubscription(key, cdData.record, cdData) {

    lateinit var row: OrderRow

    init {
        val registry: SubscriptionRegistry? = fragLogic.subscriptionManager
        if (registry != null) {
            // Registration runs in init, after the superclass constructor has already received
            // cdData.record and cdData. Without a registry the object is still built but never
            // registered.
            registry.registerSubscription(this, fragLogic.carouselIndex)
        } else logger.err(".constructor can't register subscription. CD subscription manager was not found")
    }

    override fun createJaltaVio(record: Record, fields: List<Int>?, storedState: ContractDetailsData?): RefreshableList {
        // The storedState argument becomes the table model's cdData and may be null. The
        // descriptor comes from the record passed in, not from cdData.record.
        return ContractJaltaVioTableModel(fields, storedState, record.contractDescriptor())
    }

    override fun loggerName(): String = "ContractDetails4OrderSubscription"

    class ContractJaltaVioTableModel(fields: List<*>?, private val cdData: ContractDetailsData?, descriptor: ContractDescriptor?) :
        RefreshableList(descriptor, fields) {
        override fun getModelName(): String = "ContractDetails4OrderSubscription." + "ContractJaltaVioTableModel"

        /**
         * The NO_ORDERS string resource is looked up again on each call.
         */
        override fun getEmptyText(): String {
            return AndroidResources.getString(R.string.NO_ORDERS)
        }

        fun getFlags(): Long {
            // Adds these bits on top of the base flags (the list's stable key), so every base flag is kept.
            return getStableKey() or 0x1800000L
        }

        /**
         * Every instance returns the same constant, so all table models of this class share one
         * cache key.
         */
        fun getCacheKey(): String {
            return "cd"
        }

        /**
         * The model gets this table model twice, plus the flags and cache key from the members
         * above, so changing those overrides changes the model.
         */
        override fun createModel(descriptor: ContractDescriptor?, list: List<*>?, forceRefresh: Int): FilteredOrdersLogic {
            return RecurringInvestmentRowList(
                this,
                this,
                descriptor,
                getFlags(),
                list,
                forceRefresh,
                getRequestTag(),
                getCacheKey(),
                cdData
            )
        }
    }
}
