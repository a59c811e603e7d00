/*
 * Holds the state of an option-chain screen for one underlying: it loads the expiration list for
 * an exchange, loads the strikes of the chosen expiration, and turns them into rows on one
 * non-persisted quote page for the bound ImpactOptionChainFragment. Control goes from fragment
 * binding (held back in pendingHolder until subscribed) to requestExpirations, whose
 * ExpirationsCallback picks an expiration; selectExpiration then loads its strikes and calls
 * rebuildStrikeRows and updateOptionRecord. Market data arrives through two RecordHolders, which
 * onStart attaches and onStop detaches. Up to six picked contracts, each with a mode and quantity,
 * are kept by descriptor; changeExchange and resetSelection clear them and reload expirations.
 */
package app.impact.options

import chart2.SymbolQuantity
import android.os.Bundle
import app.activity.base.ActivityHost
import app.activity.quotes.QuotesSubscription
import app.contract2.ContractDescriptor
import app.contract2.SecType
import app.flags.IntFlags
import app.flags.MarketDataField
import app.quotes.QuotesPageTracker
import app.records.RecordHolder
import app.records.RecordListener
import app.shared.activity.base.ActivityStateHost.ProgressDialogState
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.util.ResultCallback
import app.trader.shared.options.OptionsUtils
import app.watchlist.QuotePersistentItem
import chart2.ChainExpiration
import chart2.ChainLoadListener
import chart2.ComboIdentifier
import chart2.ExpirationData
import chart2.MessageListener
import chart2.OptionChain
import chart2.OptionRequest
import chart2.StrikeContracts
import control.Control
import control.Record
import text.CoreUtils
import utils.MessageUtils
import java.util.concurrent.atomic.AtomicReference

class ImpactOptionChainSubscription(key: BaseSubscription.SubscriptionKey, tag: String?, startParams: OptionsUtils.StartParams) :
    QuotesSubscription(key, tag) {

    /**
     * Set once in init; its pair (first is a descriptor, second a number) decides the side, the
     * expiration filtering and the options mode passed to combo details.
     */
    val startParams: OptionsUtils.StartParams
    /**
     * Looked up by the underlying's conid when a fragment binds, and listened to through
     * chainUpdates.
     */
    private var underlyingRecord: Record? = null
    /**
     * Record of the last strike's call, or of its put if the call is empty; updateOptionRecord
     * swaps it and moves the optionRecordUpdates listener with it.
     */
    private var optionRecord: Record? = null
    /**
     * Starts as startParams.descriptor; after expirations load, a descriptor with an empty symbol
     * is rebuilt with the chain's current exchange.
     */
    var contract: ContractDescriptor?
        private set
    /**
     * Recomputed from contract in rebuildStrikeRows(true); when found, it overrides the shown
     * side.
     */
    var preferredSide: Side? = null
        private set
    private var selectedExchange: String? = null
    /**
     * Copied from expirationChain.expirations; selectExpiration expects its indexes to line up
     * with expirationChain.chains.
     */
    private var expirations: List<ExpirationData> = ArrayList()
    private var selectedExpiration: ExpirationData? = null
    private var expirationChain: OptionChain? = null
    private var selectedExpirationData: ChainExpiration? = null
    private var underlyingSymbol: String? = null
    /**
     * Strikes of the loaded expiration; countStrikesUpTo stops at the first strike above its
     * limit, so it reads this list as ascending.
     */
    private var strikeRows: List<StrikeContracts> = ArrayList()
    /**
     * Filled from the loaded expiration's underlyingPrice and copied into every row's currency.
     */
    var currency: String? = null
        private set
    /**
     * Insertion-ordered; getSelections hands out this same map, so callers see and change live
     * state.
     */
    private val selectionsByConid: HashMap<ContractDescriptor, ContractSelection> = LinkedHashMap()
    private var currentSide = Side.CALL
    /**
     * Assigning a side rebuilds the rows at once without preserving the selection, so
     * preferredSide is not reapplied.
     */
    var side: Side
        get() = currentSide
        set(value) {
            currentSide = value
            rebuildStrikeRows(false)
        }
    /**
     * Captured into each new ContractSelection when toggleSelection adds it; later changes leave
     * existing selections untouched.
     */
    var mode = Mode.BUY
    private var selectedCallRow: OptionRow? = null
    private var selectedPutRow: OptionRow? = null
    /**
     * Side on which the pair's first leg was found, recomputed on every rebuild while a pair is
     * present.
     */
    private var pairSide: Side? = null

    /**
     * Moves underlying updates to the UI thread before passing them on; updates arriving while no
     * fragment is bound are dropped.
     */
    private val recordListener = RecordListener { record ->
        BaseTwsPlatform.runOnUi {
            val fragment = currentFragment as ImpactOptionChainFragment?
            if (fragment != null) {
                fragment.updateFromRecord(record)
            }
        }
    }
    /**
     * Watches the underlying record for the listed market-data fields; it starts without a
     * listener and gets recordListener when a fragment binds.
     */
    private val chainUpdates =
        RecordHolder(null,
            IntFlags(MarketDataField.FieldId14, MarketDataField.FieldId19, MarketDataField.FieldId0,
                MarketDataField.FieldId2, MarketDataField.FieldId31,
                MarketDataField.FieldId43, MarketDataField.FieldId44,
                MarketDataField.FieldId7, MarketDataField.FieldId30, MarketDataField.FieldId34,
                MarketDataField.FieldId36,
                MarketDataField.FieldId79,
                MarketDataField.FieldId88, MarketDataField.FieldId80,
                MarketDataField.FieldId102,
                MarketDataField.FieldId10, MarketDataField.FieldId478, MarketDataField.FieldId578))
    /**
     * Unlike recordListener, this calls the fragment on the thread that delivers the update.
     */
    private val optionRecordListener = RecordListener { record ->
        val fragment = currentFragment as ImpactOptionChainFragment?
        if (fragment != null) {
            fragment.updateFromOptionRecord(record)
        }
    }
    private val optionRecordUpdates =
        RecordHolder(null,
            IntFlags(MarketDataField.FieldId572, MarketDataField.FieldId573,
                MarketDataField.FieldId586))

    /**
     * Started only when expirations are fetched from the server, and cleared on both success and
     * error of ExpirationsCallback.
     */
    private val progressTracker: ProgressDialogState = ProgressDialogState(true)
    /**
     * The setter is exposed to Java under a separate name.
     */
    @set:JvmName("setPendingRefresh2")
    var isPendingRefresh: Boolean = false


    /**
     * Uses selectedExpiration, or else the chain's current expiration found in expirations by
     * equality, or else findDefaultExpiration. A non-regular result is swapped for the default
     * while hiding weeklies applies. Needs expirationChain set and the current expiration present
     * in the list; an index of -1 would throw.
     */
    fun findSelectedExpiration(): ExpirationData {
        val expiration = selectedExpiration ?: run {
            val currentExpiration = expirationChain!!.currentExpiration
            if (currentExpiration != null) {
                expirations[expirations.indexOfFirst { chain -> chain == currentExpiration }]
            } else findDefaultExpiration()
        }
        return if (expiration.isRegular() || !shouldPreferFirstExpiration()) expiration
        else findDefaultExpiration()
    }

    fun getSelectedCallRow(): OptionRow? {
        return selectedCallRow
    }

    fun getSelectedPutRow(): OptionRow? {
        return selectedPutRow
    }

    fun getPairSide(): Side? {
        return pairSide
    }

    /**
     * Returns null whenever a starting contract exists; otherwise it returns the "exch" value
     * stored for the underlying by changeExchange, or null without storage or symbol.
     */
    fun resolveExchange(): String? {
        if (contract != null) return null
        val storage = UserPersistentStorage.getInstance()
        return if (storage != null && underlyingSymbol != null) {
            val features = storage.getFeatureMap(underlyingSymbol!!)
            features["exch"] as String?
        } else null
    }


    /**
     * True as soon as any expiration is not regular; false for an empty list.
     */
    fun hasUnavailableExpiration(): Boolean {
        for (expiration in expirations) {
            if (!expiration.isRegular()) {
                return true
            }
        }
        return false
    }

    /**
     * A pair always shows every expiration; without one, the app's hide-weeklies setting decides.
     */
    fun shouldPreferFirstExpiration(): Boolean {
        if (startParams.pair != null) {
            return false
        }
        return AppConfig.instance.getHideWeeklies()
    }

    /**
     * Clears the page and both selected rows, then picks the side: pairSide overrides currentSide,
     * and with preserveSelection a found preferredSide overrides both. For example, a pair leg
     * found among puts while currentSide is CALL shows puts.
     */
    fun rebuildStrikeRows(preserveSelection: Boolean) {
        val page = pageTracker()
        val flaggedTable = page.currentPage
        flaggedTable.clearAll()
        selectedCallRow = null
        selectedPutRow = null
        val pair = startParams.pair
        if (pair != null) {
            pairSide = findSideForConid(pair.first)
        }
        if (contract != null && preserveSelection) {
            preferredSide = findSideForConid(contract!!)
        }
        currentSide = if (pairSide != null) pairSide!! else currentSide
        if (preserveSelection) {
            currentSide = if (preferredSide != null) preferredSide!! else currentSide
        }
        for (strike in strikeRows) {
            // selectedCallRow marks the row of the pair's first leg and selectedPutRow the row of
            // contract; each matches only on the side being shown.
            val callMatch = matchesContract(strike, startParams.pair?.first, currentSide)
            val putMatch = matchesContract(strike, contract, currentSide)
            val strikeCode = when (currentSide) {
                Side.CALL -> strike.call
                Side.PUT -> strike.put
            }
            // Rows whose side code fails the isNotBlank check are skipped; only codes passing it
            // become rows.
            if (!CoreUtils.isNotBlank(strikeCode)) continue
            // Rows are keyed by this descriptor, so the flag check below finds selections made
            // from earlier rebuilds.
            val descriptor = ContractDescriptor(strikeCode)
            val strikeValue = CoreUtils.notNull(currency)
            val row = OptionRow(strike.strike, strikeValue, descriptor)
            if (callMatch) {
                selectedCallRow = row
            }
            if (putMatch) {
                selectedPutRow = row
            }
            row.isFlagged = selectionsByConid.containsKey(descriptor)
            flaggedTable.addQuote(row)
        }
        (currentFragment as ImpactOptionChainFragment?)?.reloadContracts(preserveSelection)
    }


    /**
     * Drops the chosen expiration and all selections, then reuses the loaded chain through
     * requestExpirations(null) without a new server request.
     */
    fun resetSelection() {
        selectedExpiration = null
        clearSelections()
        (currentFragment as ImpactOptionChainFragment?)?.updateSelectedCount()
        requestExpirations(null)
    }

    fun clearSelections() {
        selectionsByConid.clear()
    }



    /**
     * Keeps this subscription from subscribing while its screen is not visible.
     */
    override fun allowsInvisibleSubscribe(): Boolean {
        return false
    }

    /**
     * Sends the legs as a quantities request; the reply is posted before the fragment opens the
     * multi-leg sheet, and the options mode falls back to 1 when there is no pair.
     */
    fun requestComboIdentifier(comboLegs: List<SymbolQuantity>, displayMode: ComboDisplayMode) {
        val request = OptionRequest.createQuantitiesRequest(comboLegs)
        Control.getInstance().sendContractWith(request, object : MessageListener {
            override fun onError(message: String?) {
                logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.fail Option chain combo identifier request failed. Reason: $message")
            }

            override fun onMessage(comboIdentifier: ComboIdentifier) {
                post {
                    val fragment = currentFragment as ImpactOptionChainFragment?
                    if (fragment != null) {
                        val optionsMode = startParams.pair?.second?.toInt() ?: 1
                        fragment.displayMultiLegOptionDetailBottomSheet(
                            comboIdentifier,
                            comboLegs, displayMode, optionsMode,
                        )
                    } else {
                        logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.onComboIdentifier ImpactOptionChainFragment is null at onComboIdentifier call.")
                    }
                }
            }
        })
    }

    /**
     * With an empty exchange and a chain already loaded, the cached expirations are reused;
     * otherwise a new OptionChain is built and loaded, and ExpirationsCallback finishes the work.
     * Nothing happens until subscribed.
     */
    private fun requestExpirations(exchange: String?) {
        if (!isSubscribed()) {
            logger().err(".requestExpirations failed due subscription is not subscribed")
            return
        }
        if (CoreUtils.isEmpty(exchange) && expirationChain != null) {
            expirations = expirationChain!!.expirations
            if (expirations.isNotEmpty()) {
                selectExpiration(findSelectedExpiration())
            }
            val fragment = currentFragment as ImpactOptionChainFragment?
            fragment?.onExpirationsLoaded(expirations, selectedExpiration, expirationChain)
        } else {
            progressTracker.startAction()
            val pairContract = startParams.pair
            // The pair's first leg wins over the underlying as the chain's symbol.
            val symbol = pairContract?.first?.descriptor ?: underlyingSymbol
            val secType = if (CoreUtils.stringsEqual(contract?.symbol, exchange))
                contract?.toString()
            else null
            expirationChain = OptionChain(symbol, secType, SecType.optionsCode(), exchange)
            expirationChain!!.load(pairContract != null, ExpirationsCallback())
        }
    }

    /**
     * Counts strikes at or below the limit that have a non-blank code on the shown side. With
     * strikes 100, 105, 110 and limit 105, two are counted if both have codes.
     */
    fun countStrikesUpTo(strikeLimit: Double): Int {
        var count = 0
        for (strike in strikeRows) {
            if (!(strike.strike.toDouble() <= strikeLimit)) break
            val optionCode = when (side) {
                Side.CALL -> strike.call
                Side.PUT -> strike.put
            }
            if (CoreUtils.isNotBlank(optionCode)) count++
        }
        return count
    }

    /**
     * Choosing the already-loaded expiration only reloads the fragment; a different one shows
     * progress, loads its strikes, and the posted success handler rebuilds rows with the selection
     * preserved and re-targets the option record.
     */
    fun selectExpiration(expiration: ExpirationData?) {
        selectedExpiration = expiration
        if (expiration != null) {
            val chains = expirationChain!!.chains
            // Finds the position by id in expirations and uses the chain at that same index.
            val exp = chains[expirations.indexOfFirst { exp -> exp.id == expiration.id }]
            if (exp != selectedExpirationData) {
                val fragment = currentFragment as ImpactOptionChainFragment?
                fragment?.showProgressBar()
                selectedExpirationData = exp
                exp.load(object : ChainLoadListener {
                    override fun onError(message: String) {
                        MessageUtils.logError("fail: $message")
                    }

                    override fun onSuccess(){
                        post {
                            strikeRows = exp.strikes
                            currency = exp.underlyingPrice
                            rebuildStrikeRows(true)
                            updateOptionRecord()
                        }
                    }
                })
            } else {
                (currentFragment as ImpactOptionChainFragment?)?.reloadContracts(false)
            }
        }
    }


    /**
     * Adds with the current mode and quantity 1, or removes if already present; a seventh add is
     * ignored without notice.
     */
    fun toggleSelection(conidEx: ContractDescriptor) {
        if (!selectionsByConid.containsKey(conidEx)) {
            // At most six contracts can be selected at once.
            if (selectionsByConid.keys.size < 6) {
                selectionsByConid[conidEx] = ContractSelection(mode, 1)
            }
        } else {
            selectionsByConid.remove(conidEx)
        }
    }

    fun getSelections(): HashMap<ContractDescriptor, ContractSelection> {
        return selectionsByConid
    }

    fun getSelection(conidEx: ContractDescriptor): ContractSelection? {
        return selectionsByConid[conidEx]
    }

    fun setContract(contract: ContractDescriptor?) {
        this.contract = contract
    }

    fun setPreferredSide(side: Side?) {
        preferredSide = side
    }

    fun getChainExchange(): String? {
        return expirationChain?.getCurrentExchange()
    }

    /**
     * Follows the last strike's contract. An empty strike list makes last() throw
     * NoSuchElementException, which is caught and logged, so the old record stays.
     */
    fun updateOptionRecord() {
        try {
            val last = strikeRows.last()
            var contract = last.call
            if (CoreUtils.isEmpty(contract)) {
                contract = last.put
            }
            if (CoreUtils.isNotBlank(contract)) {
                val contractDescriptor = ContractDescriptor(contract)
                val record = Control.getInstance().getRecord(contractDescriptor)
                if (record != null && record != optionRecord) {
                    if (optionRecord != null) optionRecord!!.unsubscribeListener(optionRecordUpdates, false)
                    optionRecord = record
                    record.subscribeListener(optionRecordUpdates, false)
                }
            }
        } catch (e: NoSuchElementException) {
            logger().err(".setOptionRecord: No elements in contract, cannot subscribe to market opening time")
        }
    }

    /**
     * Only the listeners are detached here; the records stay subscribed until onStop.
     */
    override fun onFragmentUnbound(t: ActivityHost) {
        super.onFragmentUnbound(t)
        chainUpdates.setListener(null)
        optionRecordUpdates.setListener(null)
    }

    /**
     * Compares conIds strike by strike, checking the call before the put; null means the contract
     * is not in the loaded strikes.
     */
    private fun findSideForConid(conidEx: ContractDescriptor): Side? {
        for (strike in strikeRows) {
            if (ContractDescriptor(strike.call).conId == conidEx.conId) return Side.CALL
            if (ContractDescriptor(strike.put).conId == conidEx.conId) return Side.PUT
        }
        return null
    }

    private fun matchesContract(strike: StrikeContracts, conidEx: ContractDescriptor?, side: Side): Boolean {
        if (conidEx == null) return false
        return when (side) {
            Side.CALL -> ContractDescriptor(strike.call).conId == conidEx.conId
            Side.PUT -> ContractDescriptor(strike.put).conId == conidEx.conId
        }
    }

    /**
     * Binding setup, run only for an ImpactOptionChainFragment: it attaches both listeners,
     * replays current records, and requests expirations for the stored exchange.
     */
    private val fragmentHolder2: ResultCallback<ActivityHost?> =
        object : ResultCallback<ActivityHost?> {
            override fun onResult(t: ActivityHost?) {
                if (t is ImpactOptionChainFragment) {
                    // the underlying's conid@exchange (a ContractDescriptor's symbol is only its exchange part)
                    underlyingSymbol = startParams.underlying.descriptor
                    underlyingRecord = Control.getInstance().getRecordByConid(underlyingSymbol)
                    chainUpdates.setListener(recordListener)
                    // Requires the underlying's record to be found by conid, or the non-null
                    // assertion throws.
                    chainUpdates.onRecord(underlyingRecord!!)
                    optionRecordUpdates.setListener(optionRecordListener)
                    optionRecord?.let { optionRecordUpdates.onRecord(it) }
                    selectedExchange = resolveExchange()
                    requestExpirations(selectedExchange)
                    t.updateSelectedCount()
                }
            }
        }

    // Keeps the binding callback until the subscription becomes active.
    private val pendingHolder: AtomicReference<ResultCallback<ActivityHost?>> =
        AtomicReference<ResultCallback<ActivityHost?>>()

    /**
     * Binding before the subscription is active stores the setup so that onStart runs it;
     * otherwise it runs at once.
     */
    override fun onFragmentBinding(t: ActivityHost) {
        super.onFragmentBinding(t)
        if (isSubscribed()) {
            fragmentHolder2.onResult(t)
            pendingHolder.set(null)
        } else {
            pendingHolder.set(fragmentHolder2)
        }
    }

    override fun loggerName(): String {
        return "ImpactOptionChainSubscription"
    }

    /**
     * Ignores the current exchange; otherwise it clears selections, fetches expirations for the
     * new exchange, and saves it as the underlying's preferred exchange.
     */
    fun changeExchange(exch: String) {
        if (exch == selectedExchange) return
        selectedExpiration = null
        clearSelections()
        (currentFragment as ImpactOptionChainFragment?)?.updateSelectedCount()
        requestExpirations(exch)
        val storage = UserPersistentStorage.getInstance()
        if (storage != null && underlyingSymbol != null) {
            val features = storage.getFeatureMap(underlyingSymbol!!)
            features["exch"] = exch
            storage.putFeatureMap(underlyingSymbol!!, features)
        }
    }

    /**
     * Quantity changes apply only to contracts already selected.
     */
    fun setSelectionQuantity(conidEx: ContractDescriptor, volume: Int) {
        if (selectionsByConid.containsKey(conidEx)) {
            val selection = selectionsByConid[conidEx]
            selection!!.quantity = volume
        }
    }

    /**
     * The stored binding must run before the record checks below, because it is what sets
     * underlyingRecord on the first start.
     */
    override fun onStart() {
        refreshSubscription()
        val holder = pendingHolder.getAndSet(null)
        if (holder != null) holder.onResult(currentFragment)
        if (underlyingRecord != null) underlyingRecord!!.subscribeListener(chainUpdates, false)
        if (optionRecord != null) optionRecord!!.subscribeListener(optionRecordUpdates, false)
    }

    /**
     * Detaches from both records so no updates arrive while stopped; onStart reattaches them.
     */
    override fun onStop() {
        super.onStop()
        if (underlyingRecord != null) underlyingRecord!!.unsubscribeListener(chainUpdates, false)
        if (optionRecord != null) optionRecord!!.unsubscribeListener(optionRecordUpdates, false)
    }

    /** The chain has no stored quote pages: a tracker that neither loads nor persists pages (as the search screen's). */
    override fun createPageTracker(tag: String?): QuotesPageTracker? {
        // The page tracker keeps the chain rows in memory only: nothing is persisted and no stored
        // pages are loaded.
        return object : QuotesPageTracker(tag) {
            override fun shouldPersist(): Boolean = false

            override fun loadPages() {
            }
        }
    }

    /**
     * When preferring regular expirations, returns the first regular one; otherwise, or if none is
     * regular, the first entry. An empty list throws.
     */
    fun findDefaultExpiration(): ExpirationData {
        if (shouldPreferFirstExpiration()) {
            for (expiration in expirations) {
                if (expiration.isRegular()) {
                    return expiration
                }
            }
        }
        return expirations[0]
    }

    /**
     * Handles the server answer for a fresh chain load: on error it shows a failure dialog with
     * the message; on success it picks and loads an expiration, updates the exchange, and tells
     * the fragment.
     */
    private inner class ExpirationsCallback : ChainLoadListener {
        override fun onError(message: String) {
            progressTracker.clearCurrentState()
            logger().err(".ExpirationsCallback.fail: $message")
            val frag = currentFragment
            if (frag != null) {
                val activity = frag.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        val bundle = Bundle()
                        // The failure text travels to the dialog under this bundle key.
                        bundle.putString("fail_dialog_text_key", message)
                        activity.showDialog(193, bundle)
                    }
                }
            }
        }

        override fun onSuccess() {
            progressTracker.clearCurrentState()
            notifyStateChanged()
            expirations = expirationChain!!.expirations
            if (expirations.isNotEmpty()) {
                selectExpiration(findSelectedExpiration())
            }
            // The server can settle on an exchange other than the one asked for, so the chain's
            // current exchange is stored.
            selectedExchange = expirationChain!!.getCurrentExchange()
            val currentContract = this@ImpactOptionChainSubscription.contract
            // A starting contract without an exchange gets the chain's exchange, keeping its
            // conId.
            if (currentContract != null && CoreUtils.isEmpty(currentContract.symbol)) {
                setContract(ContractDescriptor(currentContract.conId, selectedExchange))
            }
            (currentFragment as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiration, expirationChain)
        }
    }


    /**
     * Tells the fragment which multi-leg sheet flow to open for a combo identifier.
     */
    enum class ComboDisplayMode {
        RE_INITIALIZE_CURRENT,
        NEW_MULTI_LEG,
        ROLL_OVER
    }

    enum class Side {
        CALL,
        PUT
    }

    enum class Mode {
        BUY,
        SELL
    }

    /**
     * One picked contract: its mode is fixed at creation, and its quantity can be changed through
     * setSelectionQuantity.
     */
    class ContractSelection(mode: Mode, quantity: Int) {
        var mode: Mode
            private set
        var quantity: Int

        init {
            this.mode = mode
            this.quantity = quantity
        }
    }

    /**
     * A chain row that carries the strike text and the shown price text beside the contract
     * descriptor it is tracked by.
     */
    class OptionRow(val strike: String, val currency: String, conidEx: ContractDescriptor) : QuotePersistentItem(conidEx)


    /**
     * The starting contract comes from the start parameters and can later be replaced through
     * setContract.
     */
    init {
        this.startParams = startParams
        this.contract = startParams.descriptor
    }
}
