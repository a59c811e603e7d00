/*
 * Holds a StateFlow of counter strings for the trade page, fed by order counts from
 * TradeLaunchpadManager and recurring investment counts from RecurringInvestmentManager. Each
 * callback moves to the UI thread and then copies the current state with only its own fields
 * changed, so the other counts are kept. Listeners are registered in init and removed in
 * onCleared. The recurring count is non-null only for an eligible account, and the ITM count only
 * when ITM options are reported and a user prompt is needed.
 */
package sab.gt.activity.tradelaunchpad

import account.RecurringInvestmentListener
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.config.DialogFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager
import shared.app.BaseTwsPlatform
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.recurringinvestment.RecurringInvestmentUpdateListener
import app.shared.util.BaseUIUtil
import utils.MessageUtils

class TradePageCounterViewModel(savedStateHandle: SavedStateHandle) : ViewModel(),
    PortfolioListener, RecurringInvestmentUpdateListener, RecurringInvestmentListener {

    /**
     * Starts with empty order and trade strings and no ITM count. The recurring count starts as ""
     * for an eligible account and as null otherwise.
     */
    private var viewState: MutableStateFlow<TradePageCounterFragmentViewState> = MutableStateFlow(TradePageCounterFragmentViewState(
        "",
        "",
        null,
        "".takeIf { isRecurringInvestmentEnabled() }))

    init {
        TradeLaunchpadManager.getInstance().addListener(this)

        // If recurring data is already loaded, the count is applied at once instead of waiting for
        // the first change callback.
        if (!RecurringInvestmentManager.getInstance().isLoadingOrEmpty() && isRecurringInvestmentEnabled()) {
            onChanged()
        }

        RecurringInvestmentManager.getInstance().addListener(this)

        // Account loading needs the current activity, so it is looked up on the UI thread; nothing
        // is loaded if there is none.
        BaseTwsPlatform.runOnUiThread { refreshFromActivity() }
        RecurringInvestmentManager.getInstance().addAccountListener(this)
    }

    fun getViewState(): StateFlow<TradePageCounterFragmentViewState> {
        return viewState
    }

    override fun onFailure(reason: String?) {
        BaseTwsPlatform.runOnUiThread { logCounterError(reason) }
    }

    override fun onChanged() {
        BaseTwsPlatform.runOnUiThread { applyInvestmentCount() }
    }

    private fun applyInvestmentCount() {
        val investmentCount = RecurringInvestmentManager.getInstance().getRecurringInvestmentCount()

        // A count of 3 gives "3" for an eligible account; for an ineligible account the field
        // becomes null even though the count was read.
        viewState.value = viewState.value.copy(recurringInvestmentCountStr = investmentCount.toString().takeIf { isRecurringInvestmentEnabled() })
    }

    override fun onRefresh() {
        BaseTwsPlatform.runOnUiThread { refreshCurrentActivity() }
    }

    override fun onOrderCountsUpdated(data: RecentQuotesCounters.CountersData?) {
        BaseTwsPlatform.runOnUiThread { applyOrderCounts(data) }
    }

    override fun onCleared() {
        super.onCleared()
        TradeLaunchpadManager.getInstance().removeListener(this)
        RecurringInvestmentManager.getInstance().removeListener(this)
        RecurringInvestmentManager.getInstance().removeAccountListener(this)
    }

    fun isRecurringInvestmentEnabled() : Boolean {
        // Eligibility is checked again on every call, so it can differ between the initial state
        // and later updates.
        return RecurringInvestmentManager.getInstance().isCurrentAccountEligible()
    }

    private fun logCounterError(message: String?) {
        MessageUtils.logError("Failed to get counter values. Reason: $message")
    }

    private fun refreshFromActivity() {
        DialogFactory.getCurrentActivity()?.let {
            RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(it)
        }
    }

    private fun refreshCurrentActivity() {
        DialogFactory.getCurrentActivity()?.let {
            RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(it)
        }
    }

    private fun applyOrderCounts(data: RecentQuotesCounters.CountersData?) {
        data?.let {
            // Null data leaves the state unchanged. If itmOptionsAvailable is non-null and
            // needsUserPrompt is true, the ITM count is used, or "0" when it is missing; otherwise
            // it is null.
            val itmOptions = data.itmOptionsAvailable?.takeIf {
                BaseUIUtil.needsUserPrompt()
            }?.let {
                data.itmOptionCount ?: "0"
            }
            // Missing order or trade counts are shown as "0".
            viewState.value = viewState.value.copy(
                orderCountStr = data.orderCount ?: "0",
                tradeCountStr = data.tradeCount ?: "0",
                itmOptionCountStr = itmOptions
            )
        }
    }
}
