package sab.gt.impact.converter

import account.Account
import account.AccountListener
import android.app.Activity
import app.currency.CashBalance
import app.currency.CurrencyPair
import control.Control
import impact.state.OrderPreviewRequest.OrderPreviewResponse
import sab.gt.activity.converter.ConverterSubscription
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform

/**
 * Subscription for the Impact converter screen, a step-by-step flow (to currency, from currency,
 * amounts, preview, result) on the balances, pairs and rates of [ConverterSubscription]:
 * "supported" currencies of a side are the ones related to the other side's choice, "unsupported"
 * the unrelated ones. The activity may be attached or absent, so activity callbacks are
 * null-checked.
 */
class ImpactCurrencyConverterSubscription(subscriptionKey: BaseSubscription.SubscriptionKey) : ConverterSubscription(subscriptionKey) {

    /** Told when the currencies of one side were (re)loaded. */
    interface CurrencyPairCallback {
        fun onPairRequested()
    }

    /** Told when the pair data (rate, amounts) changed. */
    fun interface CurrencyPairDataListener {
        fun onPairDataChanged()
    }

    private var loaded = false

    /** The amounts the preview and the result screen show, as entered when the preview was asked. */
    var amountFrom: Double = 0.0
        private set
    var amountTo: Double = 0.0
        private set

    private var toListener: CurrencyPairCallback? = null
    private var fromListener: CurrencyPairCallback? = null
    private var pairDataListener: CurrencyPairDataListener? = null

    private val accountListener = AccountListener { newAccount ->
        onAccountChanged(newAccount)
    }

    init {
        // The base calls fromCallback once the 'to' candidates of a chosen 'from' currency are
        // loaded and toCallback for the 'from' candidates (crossed, as ConverterSubscription2 wires
        // them), and rateCallback on a new rate.
        fromCallback = ConverterSubscription.ConversionCallback { toListener?.onPairRequested() }
        toCallback = ConverterSubscription.ConversionCallback { fromListener?.onPairRequested() }
        rateCallback = ConverterSubscription.UpdateCallback { pairDataListener?.onPairDataChanged() }
    }

    /**
     * Switching accounts drops the loaded balances and the selection, then resubscribes (which
     * loads the new account's balances) before telling the activity.
     */
    private fun onAccountChanged(newAccount: Account?) {
        if (newAccount != null) {
            setCurrentAccountBalances(newAccount)
        }
        resetSelection(false)
        resubscribe()
        (activity() as ImpactCurrencyConverterActivity?)?.accountChanged()
    }

    fun isLoaded(): Boolean = loaded

    fun toCurrency(): CashBalance? = toBalance

    fun fromCurrency(): CashBalance? = fromBalance

    fun setToCurrency(currency: CashBalance?) {
        setToBalance(currency)
    }

    fun setFromCurrency(currency: CashBalance?) {
        setFromBalance(currency)
    }

    /** The from side is picked after the to side. */
    fun selectCurrency(currency: CashBalance?) {
        setFromBalance(currency)
    }

    /** The chosen to currency: the from list names it in its header and empty notice. */
    val headerCurrency: CashBalance?
        get() = toBalance

    @Suppress("UNCHECKED_CAST")
    fun toCurrenciesSupported(): List<CashBalance> = ArrayList(toRelatedBalances as Set<CashBalance>)

    @Suppress("UNCHECKED_CAST")
    fun toCurrenciesUnsupported(): List<CashBalance> = ArrayList(toUnrelatedBalances as Set<CashBalance>)

    @Suppress("UNCHECKED_CAST")
    fun fromCurrenciesSupported(): List<CashBalance> = ArrayList(fromRelatedBalances as Set<CashBalance>)

    @Suppress("UNCHECKED_CAST")
    fun fromCurrenciesUnsupported(): List<CashBalance> = ArrayList(fromUnrelatedBalances as Set<CashBalance>)

    /** The pair the rate is cached for (its convert/getRate apply the cached rate), or null. */
    fun exchangeRates(): CurrencyPair? = activePair

    fun onFromAmountChanged(amount: Double) {
        setFromAmount(amount)
    }

    fun onToAmountChanged(amount: Double) {
        setToAmount(amount)
    }

    fun setPreviewFromAmount(amount: Double) {
        amountFrom = amount
    }

    fun setPreviewToAmount(amount: Double) {
        amountTo = amount
    }

    /**
     * The alert to show before the preview (the amount is sent as a cash quantity while the user
     * has not turned the converter alert off), or null to go straight to the preview.
     */
    fun validationError(): ConverterSubscription.PreviewState? = updatePreviewState()

    /** Entering the amounts step: amounts and preview start empty; increments and the rate are fetched. */
    fun prepareConversion() {
        clearAmounts()
        clearPreviewResponse()
        requestCurrencyIncrements()
    }

    val preview: OrderPreviewResponse?
        get() = previewResponse

    fun convert() {
        transmitOrder()
    }

    override fun loggerName(): String = "ImpactConverterSubscription"

    /**
     * Only an order status sets loaded. It then loads the workflow fragment (the result screen).
     */
    override fun applyOrderStatus(accountId: Long?, orderId: Long?, message: String?) {
        loaded = true
        resetWait()
        (activity() as ImpactCurrencyConverterActivity?)?.loadWorkflowElementFragment()
    }

    /**
     * Skipped when no activity is attached. The UI work is then handed to the UI thread, which
     * checks the activity again.
     */
    override fun onPreviewResponse(orderPreviewResponse: OrderPreviewResponse) {
        (activity() as ImpactCurrencyConverterActivity?)?.let {
            BaseTwsPlatform.runOnUiThread { (activity() as ImpactCurrencyConverterActivity?)?.showPreviewBottomSheet(orderPreviewResponse) }
        }
    }

    override fun onPreviewFailed(message: String?) {
        (activity() as ImpactCurrencyConverterActivity?)?.let {
            BaseTwsPlatform.runOnUiThread { (activity() as ImpactCurrencyConverterActivity?)?.showPreviewBottomSheetError(message) }
        }
    }

    /** The base logged why (not logged in or still locked); the preview sheet shows it failed. */
    override fun onTransmitRejected() {
        onPreviewFailed(null)
    }

    /** The amounts step computes the other amount itself from the rate: it only refreshes. */
    override fun refreshAmounts(fromSide: Boolean) {
        pairDataListener?.onPairDataChanged()
    }

    /**
     * Replays already loaded currencies and pair data to a newly attached activity, so it does not
     * wait for the next update.
     */
    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        val converterActivity = activity as ImpactCurrencyConverterActivity? ?: return
        toListener = converterActivity.currencyPairListenerForTo()
        fromListener = converterActivity.currencyPairListenerForFrom()
        pairDataListener = converterActivity.currencyPairDataListener()
        if (fromRelated.isNotEmpty() || fromUnrelated.isNotEmpty()) {
            fromListener?.onPairRequested()
        }
        if (toRelated.isNotEmpty() || toUnrelated.isNotEmpty()) {
            toListener?.onPairRequested()
        }
        pairDataListener?.onPairDataChanged()
    }

    override fun detachActivity(activity: Activity?) {
        super.detachActivity(activity)
        toListener = null
        fromListener = null
        pairDataListener = null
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
}
