package sab.gt.impact.converter

import account.Account
import account.AccountListener
import android.app.Activity
import control.Control
import impact.state.OrderPreviewRequest.OrderPreviewResponse
import app.activity.base.BaseActivity
import sab.gt.activity.converter.ConverterSubscription
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform

/**
 * Subscription for the Impact converter screen. The activity may be attached or absent, so
 * activity callbacks are null-checked.
 */
class ImpactCurrencyConverterSubscription(subscriptionKey: BaseSubscription.SubscriptionKey) : ConverterSubscription(subscriptionKey) {
    var loaded = false
        private set
    var fromAmount: Double? = null
    var toAmount: Double? = null

    private val accountListener = AccountListener { newAccount ->
        onAccountChanged(newAccount)
    }

    /**
     * Switching accounts drops the loaded currencies, marks a request as pending and fetches
     * again. Then it resubscribes before telling the activity.
     */
    private fun onAccountChanged(newAccount: Account?) {
        clearCurrencies()
        setRequestPending(true)
        requestCurrencies()
        resubscribe()
        (activity() as ImpactCurrencyConverterActivity?)?.accountChanged()
    }

    private fun onPreviewReady(response: OrderPreviewResponse?) {
        val activity = activity() as ImpactCurrencyConverterActivity?
        activity?.showPreviewBottomSheet(response)
    }

    private fun onPreviewFailed(message: String?) {
        val activity = activity() as ImpactCurrencyConverterActivity?
        activity?.showPreviewBottomSheetError(message)
    }

    override fun loggerName(): String = "ImpactConverterSubscription"

    override fun onReady() {
        // Do nothing
    }

    /**
     * Only an order status sets loaded. It then loads the workflow fragment.
     */
    override fun applyOrderStatus(accountId: Long?, orderId: Long?, message: String?) {
        loaded = true
        notifyOrderStatus()
        (activity() as ImpactCurrencyConverterActivity?)?.loadWorkflowElementFragment()
    }

    /**
     * Skipped when no activity is attached. The UI work is then handed to the UI thread, which
     * checks the activity again.
     */
    override fun onPreviewReceived(response: OrderPreviewResponse?) {
        (activity() as ImpactCurrencyConverterActivity?)?.let {
            BaseTwsPlatform.runOnUiThread { onPreviewReady(response) }
        }
    }

    override fun onPreviewError(message: String?) {
        (activity() as ImpactCurrencyConverterActivity?)?.let {
            BaseTwsPlatform.runOnUiThread { onPreviewFailed(message) }
        }
    }

    override fun attachToActivity(activity: BaseActivity<*>) {
        attachActivity(activity as ImpactCurrencyConverterActivity)
    }

    fun detachActivity(activity: ImpactCurrencyConverterActivity) {
        super.detachActivity(activity)
        toListener = null
        fromListener = null
    }

    /**
     * Replays already loaded currencies and pair data to a newly attached activity, so it does not
     * wait for the next update.
     */
    fun attachActivity(activity: ImpactCurrencyConverterActivity) {
        super.attachToActivity(activity)
        toListener = activity.currencyPairListenerForTo()
        fromListener = activity.currencyPairListenerForFrom()
        pairDataListener = activity.currencyPairDataListener()
        if (fromSupported.isNotEmpty() || fromUnsupported.isNotEmpty()) {
            fromListener?.onCurrenciesLoaded()
        }
        if ( toSupported.isNotEmpty() || toUnsupported.isNotEmpty()) {
            toListener?.onCurrenciesLoaded()
        }
        notifyPairData()
    }

    override fun onLoadingChanged(loading: Boolean) {
        // ignore
    }

    /**
     * The account listener is only active between startState and stopState.
     */
    override fun startState() {
        Control.getInstance().addAccountListener(accountListener)
        super.startState()
    }

    override fun stopState() {
        Control.getInstance().removeAccountListener(accountListener)
        super.stopState()
    }

    override fun attachActivity(activity: Activity?) {
        attachActivity(activity as ImpactCurrencyConverterActivity)
    }

    override fun detachActivity(activity: Activity?) {
        detachActivity(activity as ImpactCurrencyConverterActivity)
    }
}
