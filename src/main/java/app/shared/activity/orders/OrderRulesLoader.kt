/*
 * Loads, on demand, the extra data needed to describe order conditions: the order rules for each
 * contract named in a last price condition, and the base currency when a daily P&L condition
 * exists. applyConditions scans the conditions and queues the work. Each request moves from Queued
 * to Ongoing and then to Finished or Failed, tracked per contract and separately for the base
 * currency. Rules are cached for getRules. The flow publishes a state with a new update event when
 * the base currency arrives or when no rules request remains pending, and the consumer clears it
 * through clearState.
 */
package app.shared.activity.orders

import control.Control
import app.currency.AvailableCurrenciesManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import orders.OrderRulesCallback
import orders.OrderRulesParams
import orders.OrderRulesResponse
import app.activity.orders.orderconditions.OrderConditionType
import app.activity.orders.orderconditions.OrderConditionsMessage
import app.shared.util.BaseUIUtil
import utils.OrderLogger
import utils.RequestState

class OrderRulesLoader {
    /**
     * Rewritten by each applyConditions call; requeue relies on it to decide whether the base
     * currency is still needed.
     */
    var hasDailyPnl = false

    private val _flow = MutableStateFlow(OrderConditionsControllerViewState(null))

    val flow: Flow<OrderConditionsControllerViewState>
        get() = _flow

    private var conditionSymbols = listOf<String>()

    private val rulesByConId = mutableMapOf<String, OrderRulesResponse>()

    private var baseCurrencyQueueStatus = RequestState.NotQueued
    /**
     * A contract key is added the first time it appears and never removed, so each contract's
     * rules are requested at most once per loader.
     */
    private val rulesQueueStatus = mutableMapOf<String, RequestState>()

    fun getRules(conIdEx: String): OrderRulesResponse? {
        // Null until the rules for the contract are loaded
        return rulesByConId[conIdEx]
    }

    fun noop() {
    }

    /**
     * Queues the base currency again only when the last scanned conditions had a daily P&L
     * condition and no request is Ongoing; the request is then sent right away.
     */
    fun requeue() {
        baseCurrencyQueueStatus = queueBaseCurrencyRequest()
        baseCurrencyRequest(baseCurrencyQueueStatus)
    }

    /**
     * Clears the event on the current state object in place, without publishing a new value, so
     * collectors are not notified.
     */
    fun clearState() {
        _flow.value.updateConditionListEvent = null
    }

    fun applyConditions(conditions: OrderConditionsMessage) {
        val newConditionSymbols = mutableListOf<String>()
        var shouldFetchPnl = false
        conditions.orderConditions.conditionList.forEach { dto ->
            if (dto.conditionType == OrderConditionType.DAILY_PNL.key) {
                shouldFetchPnl = true
            }
            if (dto.conditionType == OrderConditionType.LAST_PRICE.key) {
                val symbol = dto.param.conidEx!!
                newConditionSymbols.add(symbol)
                if (!rulesQueueStatus.containsKey(symbol)) {
                    rulesQueueStatus[symbol] = RequestState.Queued
                }
            }
        }
        hasDailyPnl = shouldFetchPnl
        // The base currency is queued only while its status is NotQueued, so a finished or failed
        // request is not repeated here; requeue is the only path that sends it again.
        queueExecution(
            baseCurrencyRequestState = if (shouldFetchPnl && baseCurrencyQueueStatus == RequestState.NotQueued) RequestState.Queued else null,
            rulesSymbols = newConditionSymbols,
        )
    }

    private fun queueExecution(
        baseCurrencyRequestState: RequestState? = null,
        rulesSymbols: List<String> = conditionSymbols
    ) {
        // Placing initial base currency call + potentially a new rule that we never met
        baseCurrencyRequestState?.let { baseCurrencyQueueStatus = it }
        // Passes the current status, so a request starts only if that status is Queued.
        baseCurrencyRequest(baseCurrencyQueueStatus)
        conditionSymbols = rulesSymbols
        rulesRequest(rulesQueueStatus, rulesSymbols)
    }

    private fun queueBaseCurrencyRequest(): RequestState {
        return if (hasDailyPnl && baseCurrencyQueueStatus != RequestState.Ongoing) RequestState.Queued
        else baseCurrencyQueueStatus
    }

    private fun baseCurrencyRequest(request: RequestState) {
        if (request != RequestState.Queued) return
        // Marked Ongoing before sending, so overlapping calls cannot start a second request.
        baseCurrencyQueueStatus = RequestState.Ongoing
        AvailableCurrenciesManager.INSTANCE.requestBaseCurrencyPairs(object : AvailableCurrenciesManager.AvailableCurrenciesListener() {
            override fun onResult(result: Any?) {
                BaseUIUtil.runOnUiOrPlatform {
                    baseCurrencyQueueStatus = RequestState.Finished
                    // Publishes a copy of the state with a new event object, which makes the
                    // conditions controller reload and render the daily P&L currency.
                    _flow.value = _flow.value.copy(updateConditionListEvent = OrderEntryConstants())
                }
            }

            override fun onFailure(error: String?) {
                BaseUIUtil.runOnUiOrPlatform {
                    baseCurrencyQueueStatus = RequestState.Failed
                    OrderLogger.error("Failed to get base currency.")
                }
            }
        })
    }

    private fun rulesRequest(requestStates: MutableMap<String, RequestState>, conidList: List<String>) {
        // Only contracts still Queued are requested, so repeated applyConditions calls do not
        // resend ongoing or finished requests.
        conidList.forEach { conidEx ->
            if (requestStates[conidEx] == RequestState.Queued) {
                requestStates[conidEx] = RequestState.Ongoing
                Control.getInstance().sendOrderOnce(OrderRulesParams(conidEx, 'B'), object : OrderRulesCallback {
                    override fun onRulesReceived(orderRulesResponse: OrderRulesResponse) {
                        BaseUIUtil.runOnUiOrPlatform {
                            requestStates[conidEx] = RequestState.Finished
                            rulesByConId[conidEx] = orderRulesResponse
                            notifyIfQueueEmpty()
                        }
                    }

                    override fun onError(error: String?) {
                        BaseUIUtil.runOnUiOrPlatform {
                            requestStates[conidEx] = RequestState.Failed
                            notifyIfQueueEmpty()
                        }

                    }
                })
            }
        }
    }

    /**
     * Publishes only when every tracked contract is Finished or Failed. Example: contracts A and B
     * are requested; A finishing while B is Ongoing publishes nothing, and B failing later
     * publishes the event.
     */
    private fun notifyIfQueueEmpty() {
        if (!rulesQueueStatus.all { it.value == RequestState.Finished || it.value == RequestState.Failed }) return

        _flow.value = _flow.value.copy(updateConditionListEvent = OrderEntryConstants())
    }
}
