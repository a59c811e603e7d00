/*
 * Manages market data subscriptions for the launchpad quotes list. loadSelectedPage picks a
 * watchlist page. scheduleReload then subscribes every record on that page through
 * selectionCallback, asking only for the sec type. When contract details arrive, the callback
 * unsubscribes the record and keeps it only if its sec type is in pageTypes, then restarts a 100
 * ms timer. The timer posts scheduleRefresh, which subscribes up to maxItems kept records through
 * dataCallback for the full quote fields and refreshes the fragment.
 */
package sab.gt.activity.tradelaunchpad

import fenlemex.ScannerRecord
import app.contract2.ContractDetailsOpener
import app.contract2.SecType
import control.Control
import control.ControlProvider
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import java.util.Timer
import java.util.TimerTask
import records.RecordListener
import app.activity.base.ActivityHost
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.quotes.QuotePageType
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import app.shared.persistent.UserPersistentStorage
import text.CoreUtils

class QuotesSubscription(key: BaseSubscription.SubscriptionKey) : ActivityStateHost(key) {
    private var selectedPage: ScannerRecord? = null
    /**
     * Insertion-ordered, so entries stay in page order. A value is false until the sec type
     * arrives and then records whether that type is supported; only true entries are shown.
     */
    private val selectedRecords = LinkedHashMap<Record, Boolean>()
    private var timer = Timer()
    /**
     * A cancelled java.util.Timer throws on schedule, so this flag stops restartTimer and tells
     * subscribe to build a new Timer.
     */
    private var timerCancelled = false
    /**
     * Caps the rows returned by selectedRecordList; change it through setMaxItems.
     */
    private var maxItems = 20

    private val dataCallback = object : ControlProvider {
        override fun getConnection(): IntFlags {
            return quoteColumns()
        }

        override fun onRecord(record: Record) {
            super.onRecord(record)
            val host = currentFragment()
            if(host is RecordListener) {
                host.updateFromRecord(record)
            }
        }
    }

    private val selectionCallback = object : ControlProvider {
        override fun getConnection(): IntFlags {
            return defaultColumns
        }

        override fun onRecord(record: Record) {
            super.onRecord(record)
            // Updates that come before the contract details have no sec type yet, so they are
            // skipped and the listener stays attached.
            if (record.contractDetails() == null) {
                return
            }

            // The sec type is known now; only supported types are kept for quotes
            record.unsubscribeListener(this, true)
            val isSupported = pageTypes.contains(record.secTypeObj())
            // The map write is posted, like the work in scheduleReload, rather than done directly
            // in the callback.
            post {
                selectedRecords[record] = isSupported
                if (isSupported) {
                    restartTimer()
                }
            }
        }
    }

    /**
     * Runs on the Timer's thread and hands scheduleRefresh to post.
     */
    private val refreshRunnable = Runnable {
        post {
            scheduleRefresh()
        }
    }

    /**
     * With no page selected, this only unsubscribes. Otherwise it refills the map from the page's
     * conids with false, subscribes each record through selectionCallback and sends only those
     * whose subscribe returned true.
     */
    fun scheduleReload() {
        post {
            unsubscribeAll()
            selectedPage?.let { scannerRecord ->
                selectedRecords.putAll(conids(scannerRecord).map {
                    Control.getInstance().getRecord(it)
                }.associateWith {
                    false
                })
                sendRecords(selectedRecords.keys.mapNotNull {
                    filterRecord(it, selectionCallback)
                })
                restartTimer()
            }
        }
    }

    /**
     * Compares the conidEx lists in order, so a reordered page also counts as changed. For
     * example, keys [A, B] against page [A, B, C] gives true. With no page selected it gives
     * false.
     */
    fun hasPageChanged(): Boolean {
        return selectedPage?.let { scannerRecord ->
            selectedRecords.keys.map { it.conidEx() } != conids(scannerRecord)
        }?:false
    }

    fun restartTimer() {
        if (timerCancelled) return
        // purge only removes cancelled tasks, so each call adds another pending refresh instead of
        // replacing an earlier one.
        timer.purge()
        timer.schedule(object: TimerTask() {
            override fun run() {
                refreshRunnable.run()
            }
        },100L)
    }

    /**
     * With 25 supported records and maxItems 20, this returns the first 20 in page order; pending
     * or unsupported records are skipped.
     */
    fun selectedRecordList(): List<Record> {
        return selectedRecords.filterValues {
            it
        }.keys.take(maxItems)
    }

    /**
     * Removes both listeners from a copy of the keys, re-sends each record for which either
     * removal returned true, then clears the map so the next reload starts empty.
     */
    fun unsubscribeAll() {
        sendRecords(selectedRecords.keys.toList().mapNotNull {
            val r1 = retainRecord(it, selectionCallback) != null
            val r2 = retainRecord(it, dataCallback) != null
            if(r1||r2) {
                it
            }
            else null
        })
        selectedRecords.clear()
    }

    /**
     * Only records whose dataCallback subscribe returned true are sent, but notifyStateChanged
     * runs even when none are.
     */
    private fun scheduleRefresh() {
        selectedRecordList().mapNotNull {
            filterRecord(it, dataCallback)
        }.let { sendRecords(it) }
        notifyStateChanged()
    }

    /**
     * Lookup order: the saved name against resolveName, then against the raw name, then the first
     * watchlist. The chosen resolved name is written back. With no watchlists, selectedPage is
     * left as it was.
     */
    fun loadSelectedPage() {
        val watchlistsOfType = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST)
            .filterIsInstance<ScannerRecord>()
        if (watchlistsOfType.isEmpty()) {
            return
        }
        val settingsApi = UserPersistentStorage.getInstance()
        val savedPage = settingsApi?.tradeLaunchpadWatchlist
        selectedPage = watchlistsOfType.firstOrNull {
            CoreUtils.stringsEqual(savedPage, it.resolveName())
        }?:watchlistsOfType.firstOrNull {
            CoreUtils.stringsEqual(savedPage, it.name)
        }?:watchlistsOfType.firstOrNull()
        settingsApi?.tradeLaunchpadWatchlist = selectedPage?.resolveName()
    }

    /**
     * Reloads only on a real change; the default of 20 matches the initial value.
     */
    fun setMaxItems(maxitems: Int = 20) {
        if (maxItems != maxitems) {
            maxItems = maxitems
            scheduleReload()
        }
    }

    fun reloadPage() {
        loadSelectedPage()
        scheduleReload()
    }

    fun getSelectedPageName(): String? {
        return selectedPage?.name
    }

    companion object {
        /** The page's conidEx values, in page order (QuotePagePersistentItem.getItems gives them). */
        private fun conids(page: ScannerRecord): List<String> = page.items.orEmpty().map { it.toString() }

        private val defaultColumns = IntFlags(MarketDataField.SEC_TYPE)
        private val pageTypes = setOf(SecType.STOCK, SecType.INDEX, SecType.COMMODITY, SecType.CRYPTO, SecType.FUND, SecType.FOREX)

        private fun quoteColumns(): IntFlags {
            return IntFlags(
                MarketDataField.SYMBOL, MarketDataField.EXCHANGE, MarketDataField.LAST_PRICE, MarketDataField.CHANGE,
                MarketDataField.CHANGE_PERCENT, MarketDataField.MARKET_DATA_AVAILABILITY, MarketDataField.PRICE_RULE,
                MarketDataField.COMPANY_NAME, MarketDataField.CONTRACT_DESCRIPTION, MarketDataField.UNDERLYING
            ).merge(defaultColumns).merge(ContractDetailsOpener.createAttributeSet())
        }

        private fun sendRecords(records: List<Record>) {
            if(records.isNotEmpty()) {
                Control.getInstance().sendRecordList(records)
            }
        }

        /**
         * Returns the record only when subscribeListener reports true, so mapNotNull keeps just
         * those records for sending.
         */
        private fun filterRecord(record: Record, cp: ControlProvider): Record? {
            return if(record.subscribeListener(cp, true)) {
                record
            } else {
                null
            }
        }

        private fun retainRecord(record: Record, cp: ControlProvider): Record? {
            return if(record.unsubscribeListener(cp, true)) {
                record
            } else {
                null
            }
        }

    }

    override fun notifyStateChanged() {
        super.notifyStateChanged()
        // The fragment's update runs inside runOnUiThread because it touches the fragment's views.
        runOnUiThread {
            val host = currentFragment()
            if (host is TradeLaunchpadQuotesFragment) {
                host.update()
            }
        }
    }

    override fun onFragmentBinding(fragment: ActivityHost) {
        super.onFragmentBinding(fragment)
        // An unchanged page only restarts the timer to refresh the data; a changed page is
        // reloaded from scratch.
        if(hasPageChanged()) reloadPage()
        else restartTimer()
    }

    override fun subscribe() {
        if (timerCancelled) {
            timer = Timer()
            timerCancelled = false
        }
        reloadPage()
    }

    override fun unsubscribe() {
        // Record listeners are dropped before the base teardown cancels the timer.
        unsubscribeAll()
        unsubscribe(false)
    }

    // The framework calls this overload (setActive(false) when the host stops,
    // SubscriptionManager), not unsubscribe(); subscribe() on the next resume makes a new timer.
    override fun unsubscribe(destroy: Boolean) {
        super.unsubscribe(destroy)
        timer.cancel()
        timerCancelled = true
    }
}
