/*
 * Keeps one app-wide subscription to portfolio totals for the current account and shares its
 * partition and visibility with registered listeners. Each listener registers a list of row-type
 * flags, and the union of all lists decides what is requested; the request is sent again whenever
 * the number of distinct flags changes. The ZalbeVio totals object is created lazily by init,
 * which needs a current account, and is rebuilt by accountSelected. Partitions from
 * onPartitionChanged are merged into one cached partition and pushed to every listener, and the
 * cache is replayed to a new listener when the flag count is unchanged.
 */
package app.activity.portfolio

import account.Account
import account.AccountListener
import control.AppType
import control.Control
import portfolio.Partition
import portfolio.TagSet
import app.portfolio.ZalbeVioLogic
import app.shared.persistent.AppConfig
import zalbevio.PortfolioListener
import zalbevio.ZalbeVio
import zalbevio.ZalbeVioType
import utils.BaseLogger

/**
 * Issue a request for portfolio totals data when the first portfolio totals listener is added
 * and stop the request when the last portfolio totals listener is removed
 * Create portfolio totals on first request for totals data
 * Require valid account information before initializing portfolio totals
 */

enum class PortfolioTotalsManager : AccountListener, PortfolioListener {
    INSTANCE;
    
    private val logger = BaseLogger("PortfolioTotalsManager")
    
    /**
     * Cached partition: set by the first onPartitionChanged, merged into by later ones, and
     * cleared by cleanup.
     */
    private var partition: Partition? = null
    val lastPartition: Partition?
        get() = partition
    /**
     * Null means no visibility has been known since the last cleanup(true); the first partition
     * sets it to true.
     */
    var isVisible: Boolean? = null
        private set
    
    private var portfolioTotals: ZalbeVio? = null
    /**
     * Set by init, and non-null only for the ATWS app with the legacy menu hidden.
     */
    private var dummyListenerFlags: List<String>? = null
    
    /**
     * Insertion-ordered; adding the same listener again replaces its flag list.
     */
    private val listenerToFlagsMap: MutableMap<Listener, List<String>> = LinkedHashMap()
    /**
     * Keeps dummyListenerFlags in the map so those rows stay requested; only cleanup(true) removes
     * it, because callers outside cannot pass this private instance to removeListener.
     */
    private val dummyListener: Listener = DummyListener()
    
    interface Listener {
        fun onPartition(partition: Partition) = Unit
        fun onVisibility(isVisible: Boolean) = Unit
    }
    
    private class DummyListener : Listener
    
    private fun getCurrentFlags(): Set<String> {
        // Flags shared by several listeners count once, e.g. [A, B] and [B, C] give {A, B, C}.
        return listenerToFlagsMap.entries.fold(setOf()) { flags, (_, listenerFlags) ->
            return@fold flags.union(listenerFlags)
        }
    }
    
    /**
     * Returns null when there are no flags, which also suppresses the fields flag below.
     */
    private fun getRowTypesFlag(flags: Collection<String>) =
        flags.takeIf { it.isNotEmpty() }?.run {
            val set = TagSet()
            flags.forEach {
                set.add(it)
            }
            val joinedFlags = set.join()
            // The first character of the encoded flags is replaced by the "1," prefix
            "1," + joinedFlags.substring(1)
        }
    
    /**
     * Listeners registered with an empty list stay in the map but never cause a request on their
     * own.
     */
    private fun listenersPresent() = listenerToFlagsMap.values.any(List<String>::isNotEmpty)
    
    private fun requestPortfolioTotalsWithCurrentFlags() {
        // If init was skipped for lack of an account, nothing is requested and an error is logged.
        portfolioTotals
            ?.let {
                requestPortfolioTotalsWithFlags(it, getRowTypesFlag(getCurrentFlags()))
            }
            ?: logger.err(".requestPortfolioTotalsWithCurrentFlags Attempted to get portfolio totals data without row type flags.")
    }
    
    private fun requestPortfolioTotalsWithFlags(portfolio: ZalbeVio, rowTypesFlag: String?) {
        // Field flags are only sent together with row type flags
        val fieldsFlag = rowTypesFlag?.let {
            StringBuilder().apply {
                ZalbeVioLogic.appendCustomerFlag(this)
                ZalbeVioLogic.appendZFlag(this)
                ZalbeVioLogic.appendMFlag(this)
                ZalbeVioLogic.appendFxFlag(this)
            }
        }

        // Both arguments are null when no flags are set.
        portfolio.subscribeByIds(rowTypesFlag, fieldsFlag?.toString())
    }
    
    /**
     * AccountListener
     */

    override fun accountSelected(account: Account?) {
        // cleanup(false) keeps the listeners and visibility so they carry over to the new account;
        // listeners see an empty partition until data arrives.
        cleanup(false)
        init()
    }
    
    fun addListener(listener: Listener, requiredFlags: List<String>) {
        if (portfolioTotals == null) {
            init()
        }
        // Distinct flag count before the change, compared afterwards to decide whether a new
        // request is needed.
        val startFlags = getCurrentFlags().size
        val dummyListenerFlags = dummyListenerFlags
        // The dummy entry goes in only while the map is empty, so it is always first in order.
        if (listenerToFlagsMap.isEmpty() && dummyListenerFlags != null) {
            listenerToFlagsMap[dummyListener] = dummyListenerFlags
        }
        listenerToFlagsMap[listener] = requiredFlags
        if (!listenersPresent()) {
            return
        }
        // Example: with {A, B} requested, adding [B] keeps the count at 2, so the new listener
        // gets the cached partition and visibility directly; adding [C] makes it 3 and resends the
        // request.
        if (getCurrentFlags().size != startFlags) {
            requestPortfolioTotalsWithCurrentFlags()
        } else {
            partition?.let {
                listener.onPartition(it)
                // An unknown (null) visibility is reported as false.
                listener.onVisibility((isVisible == true))
            }
        }
    }
    
    fun cleanup(resetVisibility: Boolean) {
        Control.instance().removeAccountListener(this)
        portfolioTotals?.removeListener(this)
        portfolioTotals = null
        partition = null
        for (listener in listenerToFlagsMap) {
            // Each listener receives an empty Partition so it can clear data from the old
            // subscription.
            listener.key.onPartition(Partition())
        }
        if (!resetVisibility) {
            return
        }
        // Only a full reset forgets visibility and drops every listener, the dummy included.
        isVisible = null
        listenerToFlagsMap.clear()
    }
    
    fun init() {
        if (portfolioTotals != null) {
            return
        }
        val control = Control.instance()
        val account = control.currentAccount
        if (account == null) {
            logger.warning(".init skip due to missing account")
            return
        }
        val appType = AppType.currentApp()
        dummyListenerFlags =
            if (appType == AppType.ATWS && !AppConfig.instance.shouldShowLegacyMenu()) {
                appType.portfolioTotalsFlags()
            } else {
                null
            }
        val portfolioTotals = control.getOrCreatePortfolio(account, ZalbeVioType.TOTALS_ONLY)
        portfolioTotals.addListener(this)
        this.portfolioTotals = portfolioTotals
        control.addAccountListener(this)
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }
    
    /**
     * PortfolioListener
     */

    override fun onPartitionChanged(owner: ZalbeVio?, newPartition: Partition?) {
        val currentPartition = partition
        // The first partition object becomes the cache and later ones are merged into it; if the
        // first is null the cache stays null and no listener is notified.
        if (currentPartition == null) {
            partition = newPartition
        } else {
            currentPartition.addAllFrom(newPartition)
        }
        if (isVisible == null) {
            onVisibilityChanged(owner, isVisible = true)
        }
        partition?.let {
            for (listener in listenerToFlagsMap) {
                listener.key.onPartition(it)
            }
        }
    }
    
    override fun onVisibilityChanged(portfolio: ZalbeVio?, isVisible: Boolean) {
        // A repeated value is ignored, so listeners hear only real changes.
        if (this.isVisible != isVisible) {
            this.isVisible = isVisible
            for (listener in listenerToFlagsMap) {
                listener.key.onVisibility(isVisible)
            }
        }
    }
    
    fun removeListener(listener: Listener) {
        val startFlags = getCurrentFlags().size
        listenerToFlagsMap.remove(listener)
        // Zero flags drops the subscription but keeps remaining listeners, so a later addListener
        // reinitialises; the same count needs nothing; any other count sends a narrower request.
        when (getCurrentFlags().size) {
            0 -> {
                cleanup(false)
            }
            startFlags -> {
            }
            else -> {
                requestPortfolioTotalsWithCurrentFlags()
            }
        }
    }
    
    fun resubscribeDataIfNeeded() {
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }
    
}
