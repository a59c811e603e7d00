/*
 * Loads and tracks what a swap order screen needs for one contract: quote and snapshot market
 * data, order rules and a company logo, with market data merged into a shared SwapRecordData.
 * requestData starts the work on a background timer and arms a second timer as a timeout. The
 * record, position and snapshot listeners and the order-rules callback each update recordData or
 * the rules and then call refreshStateChecked. That method moves loadingState out of LOADING to
 * LOADED or FAILED, and changes are reported through the abstract onDataUpdated. Callers pair
 * subscribe with unsubscribe to attach and release the listeners.
 */
package sab.gt.shared.orders.swap

import fix.tag.FieldTags
import account.Account
import app.compat.AndroidResources
import app.contract2.SecType
import control.Control
import control.ContractKey
import control.ControlProvider
import control.MarketDataChanges
import control.PortfolioSource
import control.Record
import control.RecordListener
import app.flags.IntFlags
import app.flags.MarketDataField
import org.json.JSONArray
import org.json.JSONObject
import orders.OrderRulesCallback
import orders.OrderRulesParams
import orders.OrderRulesResponse
import portfolio.TagSet
import ixrivik.IxriVik
import res.StringIds2
import sab.gt.shared.logos.CompanyLogoLoader
import app.swap.SwapRecordData
import text.CoreUtils
import utils.MessageUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

abstract class SwapContractController(
    val conidEx: String,
    private val secType: SecType,
    val account: Account?,
) {

    /**
     * Receives the one-off snapshot requested for snapshot-only contracts in requestContractData.
     */
    private val contractListener: RecordListener = object : RecordListener {
        override fun onRecord(record: Record) {
            recordData.updateFromQuoteRecord(record)
            refreshStateChecked()
        }
    }

    /**
     * Any logo loader event triggers onDataUpdated; the lambda ignores which logo arrived.
     */
    private val logoListener: IxriVik.LoaderListener =
        IxriVik.LoaderListener { _, _ -> onDataUpdated() }

    /**
     * Attached for contracts that are not snapshot-only; it asks only for snapshotFields and feeds
     * the same merge and state check as the other listeners.
     */
    private val positionListener: ControlProvider = object : ControlProvider {
        override fun getConnection(): IntFlags = snapshotFields

        override fun onRecord(record: Record) {
            recordData.updateFromQuoteRecord(record)
            refreshStateChecked()
        }
    }

    val record: Record = Control.instance().getRecord(conidEx)

    private val snapshotRecord: Record = Control.instance().getSnapshotRecord(conidEx)

    val recordData: SwapRecordData = SwapRecordData()

    /**
     * Main subscription on the record. The first change carrying a non-blank contract key triggers
     * loadContract, and the requested flag keeps that to a single load even though requestData
     * checks the key too.
     */
    private val recordListener: PortfolioSource = object : PortfolioSource {
        override fun onRecordChange(record: Record, changes: MarketDataChanges?) {
            val contractKey = record.contractKey
            if (!requested && CoreUtils.isNotBlank(contractKey)) {
                loadContract(contractKey)
            }

            recordData.updateFromRecord(record)
            refreshStateChecked()
        }

        override fun getPortfolio(): TagSet = priceKeys

        override fun getConnection(): IntFlags = recordFields

        override fun onRecord(record: Record) {
            onRecordChange(record, null)
        }
    }

    var errorMessage: String? = null

    /**
     * Starts as LOADING; refreshStateChecked only moves it away from LOADING, and requestData
     * resets it so the state machine can run again.
     */
    var loadingState: LoadingState = LoadingState.LOADING
        private set

    var orderRules: OrderRulesResponse? = null

    private var orderRulesLoaded = false

    var requestFlag = AtomicBoolean()
        private set

    /**
     * True only during the single refreshStateChecked call made by the timeout task, so missing
     * data produces FAILED at that moment rather than on later updates.
     */
    private var requestFailed = false

    private var requested = false

    var statusMessage: String? = null
        private set

    /**
     * An error reply also counts as finished, with its text held in errorMessage.
     */
    fun isOrderRulesLoaded(logFailure: Boolean): Boolean {
        if (!orderRulesLoaded && logFailure) {
            MessageUtils.logError("isOrderRulesLoaded: order rules are not loaded")
        }
        return orderRulesLoaded
    }

    fun isPricesLoaded(logFailure: Boolean): Boolean {
        // Funds skip the price check. Otherwise any one of last, close, mark or mid being
        // non-blank is enough; for example, only a close price still counts as loaded.
        if (SecType.isFund(recordData.secType)) {
            return true
        }
        val loaded = CoreUtils.anyNotBlank(
            recordData.lastPrice,
            recordData.closePrice,
            recordData.markPrice,
            recordData.midPrice
        )
        if (!loaded && logFailure) {
            MessageUtils.logError(
                ("isPricesLoaded: not loaded. " +
                        "lastPrice=${recordData.lastPrice}" +
                        ", close=${recordData.closePrice}" +
                        ", markPrice=${recordData.markPrice}" +
                        ", midPrice=${recordData.midPrice}")
            )
        }
        return loaded
    }

    abstract fun onDataUpdated()

    private fun subscribeToLogo() {
        CompanyLogoLoader.instance().addListener(logoListener)
        CompanyLogoLoader.instance().loadLogo(recordData, LOGO_TYPE)
    }

    /**
     * The first task runs after 200 ms on a java.util.Timer thread: it cancels any earlier request
     * for the contract, subscribes, loads the contract if the key is already known, then asks for
     * order rules and the logo. The second task, at 8000 ms, marks the request failed if data is
     * still incomplete and forces a state check. Both callbacks run off the main thread.
     */
    fun requestData(exchange: String?) {
        loadingState = LoadingState.LOADING
        Timer().schedule(object : TimerTask() {
            override fun run() {
                Control.instance().sendCancelRequest(record.conidEx())
                record.subscribe(recordListener)
                val contractKey = record.contractKey
                if (!requested && CoreUtils.isNotBlank(contractKey)) {
                    loadContract(contractKey)
                }
                requestOrderRules(exchange)
                subscribeToLogo()
                onDataUpdated()
            }
        }, 200L)

        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (!isDataLoaded(true)) {
                    MessageUtils.logError("Requesting Swap data timed out")
                    requestFailed = true
                }
                refreshStateChecked()
                // Cleared right after the check, so only this timed-out evaluation can produce
                // FAILED through the flag.
                requestFailed = false
            }
        }, 8000L)
    }

    private fun requestOrderRules(exchange: String?) {
        orderRulesLoaded = false
        val orderRulesParams: JSONObject?
        if (SecType.isFund(secType)) {
            orderRulesParams = JSONObject()
            orderRulesParams.put("FG", JSONArray().apply {
                put("JPS")
            })
        } else {
            orderRulesParams = null
        }
        Control.instance().sendOrderOnce(
            OrderRulesParams(
                conidEx,
                'S',
                orderRulesParams,
                exchange
            ),
            object : OrderRulesCallback {
                // An error still marks rules as loaded so isDataLoaded can complete; with
                // orderRules null, computeStatusMessage then returns this error.
                override fun onError(error: String) {
                    errorMessage = error
                    orderRulesLoaded = true
                    refreshStateChecked()

                    MessageUtils.logError(
                        "Failed to get OrderRules for conidEx: $conidEx, error: $error"
                    )
                }

                override fun onRulesReceived(response: OrderRulesResponse) {
                    orderRules = response
                    orderRulesLoaded = true
                    refreshStateChecked()
                }
            }
        )
    }

    /**
     * Sets requested first so later record changes do not start a second load. Snapshot-only keys
     * get a one-off snapshot request; otherwise the position listener is attached and a record
     * snapshot is sent.
     */
    private fun loadContract(contractKey: String?) {
        requested = true
        if (ContractKey.isSnapshotOnly(contractKey)) {
            requestContractData(contractKey)
        } else {
            record.subscribeListener(positionListener, true)
            Control.instance().sendRecordSnapshot(record)
        }
    }

    private fun requestContractData(contractKey: String?) {
        val parsedKey = ContractKey.parse(contractKey)

        Control.instance()
            .requestSnapshot(
                record.conidEx(),
                contractListener,
                parsedKey
            )
    }

    /**
     * Re-attaches the record listener only while data is still incomplete; the logo listener is
     * added every time.
     */
    fun subscribe() {
        if (!isDataLoaded(false)) {
            record.subscribe(recordListener)
        }

        subscribeToLogo()
    }

    /**
     * Order here: both record listeners off first, then the snapshot-for and reset requests for
     * the contract, then the logo listener is removed.
     */
    fun unsubscribe() {
        record.unsubscribeListener(recordListener)
        record.unsubscribeListener(positionListener)
        Control.instance().requestSnapshotFor(record.conidEx())

        Control.instance().sendResetRequest(record.conidEx())

        CompanyLogoLoader.instance().removeListener(logoListener)
    }

    /**
     * Returns null, meaning success, when getOrderTypes(true) contains at least one swap type.
     * Null rules yield the stored error or a generic unavailable message, and rules without a swap
     * type yield a not-supported message.
     */
    open fun computeStatusMessage(
        recordData: SwapRecordData,
        rules: OrderRulesResponse?
    ): String? {
        if (rules == null) {
            return errorMessage ?: AndroidResources.getString(StringIds2.swap_data_unavailable)
        }
        val orders = rules.getOrderTypes(true)
        for (order in orders) {
            if (order.isSwap) {
                return null
            }
        }
        return AndroidResources.getString(StringIds2.swap_order_not_supported)
    }

    /**
     * Once the state has left LOADING, further updates only detach the record listener and return.
     * While loading, complete data gives LOADED if the status message is empty and FAILED
     * otherwise; incomplete data gives FAILED only under the timeout flag and otherwise stays
     * LOADING. onDataUpdated runs on every loading-phase call.
     */
    private fun refreshStateChecked() {
        if (loadingState != LoadingState.LOADING) {
            record.unsubscribeListener(recordListener)
            return
        }

        if (isDataLoaded(false)) {
            statusMessage = computeStatusMessage(recordData, orderRules)
            loadingState = if (CoreUtils.isEmpty(statusMessage))
                LoadingState.LOADED
            else
                LoadingState.FAILED
        } else if (requestFailed) {
            statusMessage = AndroidResources.getString(StringIds2.swap_data_unavailable)
            loadingState = LoadingState.FAILED
        } else {
            loadingState = LoadingState.LOADING
        }
        onDataUpdated()
    }

    /**
     * Needs a known secType plus non-empty underlying and company name; open so subclasses can
     * change the rule.
     */
    open fun isContractLoaded(logFailure: Boolean): Boolean {
        val contractLoaded = recordData.secType != null &&
                CoreUtils.noneEmpty(recordData.underlying, recordData.companyName)
        if (!contractLoaded && logFailure) {
            MessageUtils.logError(
                ("isContractLoaded: not loaded. " +
                        "secType=${recordData.secType}" +
                        ", underlying=${recordData.underlying}" +
                        ", companyName=${recordData.companyName}")
            )
        }
        return contractLoaded
    }

    /**
     * Any known secType outside the index list counts as fully loaded at once. For a null secType
     * or one in that list, rules, contract and prices must all be loaded; the non-short-circuit
     * and runs all three so each can log its own failure.
     */
    private fun isDataLoaded(logFailure: Boolean): Boolean {
        val secType = recordData.secType
        return if (secType != null && !SecType.isInIndexList(secType)) {
            true
        } else isOrderRulesLoaded(logFailure) and
                isContractLoaded(logFailure) and
                isPricesLoaded(logFailure)
    }

    enum class LoadingState {
        LOADING,
        LOADED,
        FAILED
    }

    companion object {
        private val LOGO_TYPE: CompanyLogoLoader.CompanyLogoType = CompanyLogoLoader.CompanyLogoType.MARK_SMALL

        private val recordFields: IntFlags = IntFlags(
            // the fund's exchange type (SwapSubscription.fundExchangeType)
            FieldTags.FUND_EXCHANGE_TYPE.code,
            MarketDataField.FieldId18,
            MarketDataField.FieldId45,
            MarketDataField.FieldIdAlias0,
            MarketDataField.FieldId15,
            MarketDataField.FieldId73,
            MarketDataField.FieldId10,
            MarketDataField.FieldId14,
            MarketDataField.FieldId17,
            MarketDataField.FieldId0,
            MarketDataField.FieldId44,
            MarketDataField.FieldId100,
            MarketDataField.FieldId93,
            MarketDataField.FieldId249,
            MarketDataField.FieldId478,
            MarketDataField.FieldId578,
            MarketDataField.FieldId615,
            MarketDataField.FieldId616,
        )

        private val priceKeys: TagSet = TagSet("p", "fp")

        private val snapshotFields: IntFlags = IntFlags(
            MarketDataField.FieldId0,
            MarketDataField.FieldId44,
            MarketDataField.FieldId100,
            MarketDataField.FieldId93,
        )

        /**
         * Compares tradingClass values: true only when the first's is non-blank and equal to the
         * second's, so a null first argument gives false.
         */
        fun isSameAccount(
            first: SwapRecordData?,
            second: SwapRecordData?
        ): Boolean {
            val tradingClass = first?.tradingClass
            return CoreUtils.isNotBlank(tradingClass) &&
                    CoreUtils.stringsEqual(tradingClass, second?.tradingClass)
        }

        fun getLogoType(): CompanyLogoLoader.CompanyLogoType = LOGO_TYPE
    }
}
