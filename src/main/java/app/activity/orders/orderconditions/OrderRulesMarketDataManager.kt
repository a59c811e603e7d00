/*
 * Requests order rules once per contract key (conIdEx) and attaches the result to every condition
 * cell for that contract. onItemChanged files the cell ref under its key, applies a cached result
 * at once, or else sends a request unless one is already in flight. The callback caches a response
 * or a failure marker, copies it into every waiting ref and refreshes the listener. onItemSelected
 * removes a cell; once no entry for its key remains, the cached result and in-flight flag are
 * dropped, so a later cell for that contract triggers a new request.
 */
package app.activity.orders.orderconditions

import control.Control
import orders.OrderRulesCallback
import orders.OrderRulesParams
import orders.OrderRulesResponse
import shared.app.BaseTwsPlatform
import utils.BaseLogger
import utils.CommonUtils2

class OrderRulesMarketDataManager(private val listener: ConditionsRefreshable): ConditionsListener {
    //list of cell refs that is waiting for this data
    private val cellRefsByConId = mutableMapOf<String, MutableSet<ConditionItemRef>>()
    //results, if was already found, if not will be null
    //once filled, wont get refilled
    private val priceRuleResults = mutableMapOf<String, ConditionPriceRuleResult>()
    /**
     * Set to true when a request is sent; the callbacks never reset it, and only onItemSelected
     * removes it.
     */
    private val requestsInFlight = mutableMapOf<String, Boolean>()

    private val logger = BaseLogger("OrderRulesMarketDataManager")

    private class OrderRulesRequestCallback(
        private val conId: String,
        private val owner: OrderRulesMarketDataManager
    ) : OrderRulesCallback {
        // Unlike onRulesReceived, updates the owner's maps directly, without going through
        // BaseTwsPlatform.h.
        override fun onError(errMsg: String) {
            owner.logger.err("Failed to get OrderRules for conidEx: $conId, error: $errMsg")
            // The failure is cached like a result, so the contract is not requested again while
            // any of its cells stay tracked.
            val conditionPriceRuleResult = ConditionPriceRuleResult(conId, null, true)
            owner.priceRuleResults[conId] = conditionPriceRuleResult
            val cellRefs = owner.cellRefsByConId[conId]
            cellRefs?.forEach {
                val cellItem = it.item as ConditionCellItem
                it.item = cellItem.copy(
                    marketDataParam = cellItem.marketDataParam.copy(conditionPriceRuleResult = conditionPriceRuleResult)
                )
            }
            owner.listener.refresh()
        }

        override fun onRulesReceived(response: OrderRulesResponse) {
            BaseTwsPlatform.h {
                applyResponse(conId, response, owner)
            }
        }

        companion object {
            /**
             * Overwrites any cached result, then replaces each waiting ref's item with a copy
             * holding the new result.
             */
            private fun applyResponse(conId: String, response: OrderRulesResponse,
                                      owner: OrderRulesMarketDataManager) {
                val conditionPriceRuleResult = ConditionPriceRuleResult(conId, response, false)
                owner.priceRuleResults[conId] = conditionPriceRuleResult
                val cellRefs = owner.cellRefsByConId[conId]
                cellRefs?.forEach {
                    val cellItem = it.item as ConditionCellItem
                    it.item = cellItem.copy(
                        marketDataParam = cellItem.marketDataParam.copy(conditionPriceRuleResult = conditionPriceRuleResult)
                    )
                }
                owner.listener.refresh()
            }
        }
    }

    override fun onItemSelected(item: ConditionCellItem) {
        // Cells without a contract key are ignored here, as in onItemChanged.
        val conIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        // Matches by item id, so a ref is found even after its item was replaced by a copy.
        CommonUtils2.removeFromSet(cellRefsByConId, conIdEx) { it.item.id == item.id }
        if (!cellRefsByConId.containsKey(conIdEx)) {
            priceRuleResults.remove(conIdEx)
            requestsInFlight.remove(conIdEx)
        }
    }

    override fun onRefresh() {}

    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        val item = conditionCellRef.item as? ConditionCellItem ?: return
        val conIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        CommonUtils2.putIntoSet(cellRefsByConId, conIdEx, conditionCellRef)
        //if RR was already loaded, result will be applied immediately
        val rulesResult = priceRuleResults[conIdEx]
        // A cached failure is applied just like a success, so the cell sees isFailed without
        // another request.
        if (rulesResult != null) {
            val cellItem = conditionCellRef.item as ConditionCellItem
            conditionCellRef.item = cellItem.copy(
                marketDataParam = cellItem.marketDataParam.copy(conditionPriceRuleResult = rulesResult)
            )
            listener.refresh()
            return
        }
        // A missing entry counts as not in flight; for example, two cells for one contract added
        // before any reply send only one request.
        if (requestsInFlight[conIdEx] != true) {
            requestsInFlight[conIdEx] = true
            Control.instance.sendOrderOnce(
                OrderRulesParams(conIdEx, 'B'),
                OrderRulesRequestCallback(conIdEx, this)
            )
        }
    }

    override fun onClear() {}

    /**
     * Carries either the rules response or, with a null response and isFailed true, a failed
     * lookup for one contract.
     */
    class ConditionPriceRuleResult(
        val conIdEx: String,
        val orderRulesResponse: OrderRulesResponse?,
        val isFailed: Boolean
    ) {
        //results are compared by contract only
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Because only conIdEx is compared, a failed result and a successful one for the same
            // contract are equal.
            if (javaClass != other?.javaClass) return false
            other as ConditionPriceRuleResult
            return conIdEx == other.conIdEx
        }

        /**
         * Hashes only conIdEx to stay consistent with equals.
         */
        override fun hashCode(): Int = conIdEx.hashCode()

        override fun toString(): String {
            return "ConditionPriceRuleResult(conIdEx=$conIdEx, orderRulesResponse=$orderRulesResponse, isFailed=$isFailed)"
        }
    }
}
