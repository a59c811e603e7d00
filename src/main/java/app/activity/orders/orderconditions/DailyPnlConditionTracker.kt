/*
 * Keeps the daily profit-and-loss figures and base currency unit in tracked condition cells
 * current. onItemChanged fills a cell's data at once and subscribes to portfolio totals with the
 * first tracked cell. Partition and visibility callbacks then copy fresh figures into every
 * tracked ref and ask the listener to refresh. The ref set, current partition, subscribed flag and
 * currency request state are shared by all these callbacks, and removing the last cell through
 * onItemSelected unsubscribes.
 */
package app.activity.orders.orderconditions

import control.Control
import app.currency.AvailableCurrenciesManager
import app.currency.CurrencyPair
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.PortfolioPosition
import app.activity.portfolio.PortfolioTotalsManager
import shared.app.BaseTwsPlatform
import app.shared.util.BaseUIUtil
import utils.MessageUtils
import utils.RequestState

internal class DailyPnlConditionTracker(
    private val listener: ConditionsRefreshable,
    private val selectedAccountOrAllocId: String,
) : ConditionsListener,
    PortfolioTotalsManager.Listener {

    /**
     * Settings of the last partition received; while it is null, updateConditionCells does nothing
     * and onItemChanged writes null figures.
     */
    private var currentPartition: PortfolioPosition? = null
    private var subscribed: Boolean = false

    /**
     * Refs compare by id, so adding a ref whose id is already tracked leaves the existing ref in
     * place.
     */
    private val conditionCells = mutableSetOf<ConditionItemRef>()
    /**
     * Guards the base-currency request: only the Queued state lets fetchBaseCurrency send one, so
     * a request already in flight is not sent twice.
     */
    private var requestState: RequestState = RequestState.NotQueued

    private fun subscribe() {
        // Totals are listened to only when this tracker's account or allocation is the current
        // one; otherwise subscribed is still set but no partitions arrive.
        if (selectedAccountOrAllocId == Control.instance().currentAccount?.accountOrAllocId()) {
            PartitionAllocationDataAdapter.ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS.let { flags ->
                PortfolioTotalsManager.INSTANCE.addListener(this, flags)
            }
        }
        // After Finished or Failed the state is queued again, so each new subscription refetches
        // the currency; while Ongoing it stays put and the fetch below returns at once.
        if (requestState != RequestState.Ongoing) {
            requestState = RequestState.Queued
        }
        fetchBaseCurrency()
        subscribed = true
    }

    private fun updateConditionCells() {
        // A null visibility counts as hidden, so nothing is copied until the totals are known to
        // be shown.
        if (PortfolioTotalsManager.INSTANCE.isVisible != true) return
        currentPartition?.let { partition ->
            val dailyPnl = PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(partition) ?: ""
            val dailyPnlPercent = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(partition) ?: ""
            conditionCells.forEach { ref ->
                ref.value.let { refItem ->
                    val orderItem = refItem as ConditionCellItem
                    val param = orderItem.marketDataParam
                    // Each ref gets a newly copied item rather than changed data, and since ref
                    // identity is the id alone the set stays intact.
                    ref.value = orderItem.copy(
                        marketDataParam = param.copy(
                            dailyPnl = dailyPnl,
                            dailyPnlPercent = dailyPnlPercent
                        )
                    )
                }
            }
            listener.refresh()
        }
    }

    fun fetchBaseCurrency() {

        if (requestState != RequestState.Queued) return
        requestState = RequestState.Ongoing
        AvailableCurrenciesManager.INSTANCE.requestBaseCurrencyPairs(

            object: AvailableCurrenciesManager.AvailableCurrenciesListener() {
                // The manager's callback is untyped; the result is the list of currency pairs.
                @Suppress("UNCHECKED_CAST")
                override fun onResult(result: Any?) {
                    onPairsReceived(result as List<CurrencyPair>)
                }

                override fun onFailure(ex: String) {
                    BaseUIUtil.runOnUiOrPlatform {
                        requestState = RequestState.Failed
                        MessageUtils.logError("Failed to get base currency.")
                    }
                }

                fun onPairsReceived(list: List<CurrencyPair>) {
                    BaseUIUtil.runOnUiOrPlatform {
                        requestState = RequestState.Finished
                        // Every tracked cell gets the manager's base currency as its unit, or an
                        // empty string when there is none.
                        conditionCells.forEach { ref ->
                            ref.value.let { refItem ->
                                val orderItem = refItem as ConditionCellItem
                                val param = orderItem.marketDataParam
                                ref.value = orderItem.copy(
                                    marketDataParam = param.copy(
                                        marketDataUnitString = AvailableCurrenciesManager.INSTANCE.baseCurrency ?: ""
                                    )
                                )
                            }
                        }
                        listener.refresh()
                    }
                }
            }
        )
    }

    // Listener Overrides

    override fun onPartition(partition: Partition) {
        BaseTwsPlatform.runOnPlatformThread {
            currentPartition = partition.settings
            updateConditionCells()
        }
    }

    override fun onItemSelected(item: ConditionCellItem) {
        // Drops every tracked ref whose item id matches; once none remain and a subscription
        // exists, onRefresh removes the totals listener.
        conditionCells.removeIf { removeItem ->
            removeItem.value.id == item.id
        }
        if (conditionCells.isEmpty() && subscribed) {
            onRefresh()
        }
    }

    override fun onVisibility(visible: Boolean) {
        BaseTwsPlatform.runOnPlatformThread {
            updateConditionCells()
        }
    }

    override fun onRefresh() {
        PortfolioTotalsManager.INSTANCE.removeListener(this)
        subscribed = false
    }

    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        if (subscribed) {
            val qty = (conditionCellRef.value as ConditionCellItem).marketDataParam
            // Unlike the partition callbacks, this writes into the item's existing market data
            // object rather than a copy.
            qty.dailyPnl = currentPartition
                ?.let { part -> PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(part) ?: "" }

            qty.dailyPnlPercent = currentPartition
                ?.let { part -> PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(part) ?: "" }
        }
        val qty = (conditionCellRef.value as ConditionCellItem).marketDataParam
        qty.marketDataUnitString = AvailableCurrenciesManager.INSTANCE.baseCurrency ?: ""

        conditionCells.add(conditionCellRef)
        // Subscribes only when this is the first tracked cell and no subscription is active.
        onClear()
    }

    override fun onClear() {
        if (conditionCells.isNotEmpty() && !subscribed) {
            subscribe()
        }
    }
}
