/*
 * Backs a trades screen: it fetches the current account's aggregated trades for a date range from
 * the web-socket trade data service, keeps the answer per range, filters and totals it, and turns
 * it into rows of date headers, account headers, grouped or single trades and footnotes. A
 * TradesRequest answer reaches onTradeList or onError; applyTradeList copies the list and calls
 * recomputeTotals, which posts counts and totals and calls publishState to rebuild TradesState and
 * emit groupsFlow. onSubscribe registers listeners, restores the persisted range and sort and
 * starts the midnight timer, and onUnsubscribe undoes this. The group classes share dateGroups,
 * tradeGroups and expandedGroups with the subscription.
 */
package app.activity.trades.unlimited

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.icu.util.Calendar
import androidx.core.util.Pair
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.LinkType
import api.LinksListener
import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import control.LinksCacheManager
import com.google.gson.GsonBuilder
import rentenex.TradesLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import links.LinksDescriptor
import app.jaltavio.TradesSubscriptionBase
import orders.list.CaseInsensitiveKey
import app.activity.base.ActivityHost
import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.PreCreatedDateRange
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilter
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilterType
import sab.gt.activity.trades.sortselect.SortSelectBottomSheetDialogFragment.SortType
import sab.gt.app.R
import sab.gt.app.TwsApp
import sab.gt.activity.trades.unlimited.UnlimitedTradeItem as TradeItem
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform
import app.shared.persistent.UserPersistentStorage
import app.shared.util.BaseUIUtil
import settings.PersistentSettings
import text.CoreUtils
import text.Logger
import app.trades2.MidnightTimer
import app.trades2.TradeRecord
import utils.CommonUtils2
import weblinks.LinksManager
import ws.WebSocketConnection
import ws.services.AggTradeDataService
import ws.services.AggTradeDataService.AggTrade
import ws.services.BaseWebSocketService
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import trades.SortingField

class UnlimitedTradesSubscription(key: BaseSubscription.SubscriptionKey) : TradesSubscriptionBase(key),
    UnlimitedTradesAdapter.TradeActionListener {
    /**
     * The last full trade list received for a date range. It is reused when the same range is
     * asked for again, and it is dropped when requests are cancelled, when the service disconnects
     * or when midnight passes.
     */
    private var tradeCache: TradeListCache? = null
    /**
     * The outstanding full-list request; cancelRequests cancels it and sets it back to null.
     */
    private var currentRequest: TradesRequest? = null
    /**
     * The outstanding new-trades-only request, whose answer is merged into tradeCache.
     */
    private var newTradesRequest: TradesRequest? = null
    /**
     * Set when the service disconnects while the subscription cannot re-request. onSubscribe reads
     * and clears it and then drops the cached list, so the next range selection fetches again.
     */
    private var serviceWasDisconnected = false
    /**
     * The grouped list built by the last publishState. It is null until the first build, so
     * applySortToGroups does nothing before then.
     */
    private var tradesState: TradesState? = null
    /**
     * The pending timer that moves the request state from the short wait to the long wait. It is
     * cancelled before a new one is scheduled, at midnight and on unsubscribe.
     */
    private var retryFuture: ScheduledFuture<*>? = null
    /**
     * Set when a trade broadcast arrives while no fragment is bound; onFragmentBinding clears it
     * and requests the new trades.
     */
    internal val pendingTradeRefresh = AtomicBoolean(false)

    /**
     * A trade-occurred broadcast asks only for new trades of the current range when a fragment is
     * bound, and otherwise defers that request to the next binding.
     */
    private val tradeOccurredReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (currentFragment != null) {
                requestNewTrades()
            } else {
                pendingTradeRefresh.set(true)
            }
        }
    }

    private val midnightTimer = MidnightTimer(MidnightCallbackReference(this))
    /**
     * A single thread runs retryTask, and the task hops to the main thread before it touches live
     * data.
     */
    private val scheduler = Executors.newScheduledThreadPool(1)

    /**
     * Only a request still in the short wait is moved to the long wait, so a request that has
     * already succeeded or failed keeps its state.
     */
    private val retryTask: TimerTask = object : TimerTask() {
        override fun run() {
            BaseTwsPlatform.runOnMainThread {
                if (requestState.value == RequestState.IN_PROGRESS_SHORT) {
                    requestState.value = RequestState.IN_PROGRESS_LONG
                }
            }
        }
    }

    private var trades: ArrayList<AggTrade> = ArrayList()
    internal var currencySymbol = "$"

    /**
     * Re-requests trades when the trade service goes from connected to disconnected. Repeated
     * reports of the same state are ignored.
     */
    private val aggTradeListener: BaseWebSocketService.StateListener =
        object : BaseWebSocketService.StateListener {
            // Starts from the service's state at the time the subscription is built;
            // aggTradeService adds the service to the connection if it is not there yet.
            var lastState: WebSocketConnection.State =
                aggTradeService().state

            override fun onStateChanged(service: BaseWebSocketService, state: WebSocketConnection.State) {
                post {
                    if (CoreUtils.notEqual(lastState, state)) {
                        // Only the connected-to-disconnected step counts. For example, a move from
                        // connecting to disconnected does not trigger a re-request.
                        val justDisconnected = CoreUtils.equal(lastState, WebSocketConnection.State.CONNECTED) &&
                            CoreUtils.equal(state, WebSocketConnection.State.DISCONNECTED)
                        logger().err("AggTradeDataService state changed: $lastState -> $state; justDisconnected=$justDisconnected")
                        lastState = state
                        if (justDisconnected) {
                            onServiceDisconnected()
                        }
                    }
                }
            }
        }

    /**
     * Int.MIN_VALUE and NaN mark counts and totals as not yet known, and resetState puts these
     * same markers back.
     */
    private val tradeCount = MutableLiveData<Int>(Int.MIN_VALUE)
    private val filteredTrades = MutableLiveData<List<AggTrade>>(ArrayList())
    private val hideTotals = MutableLiveData<Boolean>(false)
    private val hasDisclaimer = MutableLiveData<Boolean>(false)
    private val filteredCount = MutableLiveData<Int>(Int.MIN_VALUE)
    private val pnl = MutableLiveData<Double>(Double.NaN)
    private val pnlPercent = MutableLiveData<Double>(Double.NaN)
    private val contractClarifications = MutableLiveData<List<String>>(ArrayList())
    private val dateRange = MutableLiveData<PreCreatedDateRange?>()
    private val sortType = MutableLiveData<SortType?>()
    private val dateBounds = MutableLiveData<Pair<Date, Date>?>()
    /** The shown date bounds and filtered trades are set from any thread on these flows; the fragment collects them
     *  into the live data while its view is started (collectDateBounds/collectFilteredTrades). */
    private val dateBoundsFlow = MutableStateFlow<Pair<Date, Date>?>(null)
    private val filteredTradesFlow = MutableStateFlow<List<AggTrade>>(ArrayList())
    /**
     * Starts in the short wait, which requestTrades sets again for each full request.
     */
    internal val requestState = MutableLiveData<RequestState>(RequestState.IN_PROGRESS_SHORT)
    private val activeFilters = MutableLiveData<Set<TradeFilter>?>(LinkedHashSet())
    private val links = MutableLiveData<api.LinkItem>()
    private val accountCode = MutableLiveData<Boolean?>(null)
    /**
     * Combines hideTotals and hasDisclaimer. While it is true, recomputeTotals leaves the count
     * and the P&L values untouched.
     */
    internal val disclaimerMediator = MediatorLiveData<Boolean>()

    /**
     * The flattened rows of the list. publishState rebuilds them, and they are emitted again after
     * a sort change or a group toggle.
     */
    internal val groupsFlow = MutableStateFlow<List<Any>>(emptyList())
    internal val tradeDetailFlow = MutableStateFlow<TradeRecord?>(null)
    /**
     * Maps a date label to its header. Each DateGroup fills it as it is built, and publishState
     * empties it before a rebuild.
     */
    internal val dateGroups: MutableMap<String, DateHeaderItem> = LinkedHashMap()
    /**
     * Maps a group id to its multi-trade group. TradeGroup fills it only for groups of more than
     * one trade, and onTradeCollapsed looks groups up here.
     */
    internal val tradeGroups: MutableMap<String, TradeGroup> = LinkedHashMap()
    /**
     * Maps a group id to its expanded flag. It survives rebuilds, so a group reopens as the user
     * left it, and only resetState clears it.
     */
    internal val expandedGroups: MutableMap<String, Boolean> = LinkedHashMap()

    /**
     * Only an error whose connection error type is SSO changes the request state; every other
     * state is only logged.
     */
    private val socketStateListener: WebSocketConnection.StateListener =
        object : WebSocketConnection.StateListener {
            override fun onStateChanged(state: WebSocketConnection.State) {
                logger().err("WebSocketConnection state changed to $state")
                if (state == WebSocketConnection.State.ERROR &&
                    Control.instance().getWebSocket().getErrorType() == WebSocketConnection.ErrorType.SSO
                ) {
                    post {
                        requestState.value = RequestState.FAILED_SSO
                    }
                }
            }
        }

    init {
        // The flag is set while either the totals are hidden or the disclaimer is shown
        disclaimerMediator.addSource(hideTotals) {
            disclaimerMediator.value = it!! || hasDisclaimer.value == true
        }
        disclaimerMediator.addSource(hasDisclaimer) {
            disclaimerMediator.value = it!! || hideTotals.value == true
        }
    }

    /**
     * Looks the header up by the item's date string, which is the key DateGroup registered. It
     * returns null, and logs a warning, when the current build has no such date.
     */
    override fun findDateHeader(childTradeItem: TradeItem): DateHeaderItem? {
        val key = childTradeItem.dateString
        val d = dateGroups[key]
        if (d == null) {
            logger().warning("Date header is null for $key")
        }
        return d
    }

    val filteredCountData: MutableLiveData<Int>
        get() = filteredCount

    val pnlData: MutableLiveData<Double>
        get() = pnl

    /**
     * Null when no filter set exists, true for an empty set and false otherwise.
     */
    val isFilterEmpty: Boolean?
        get() {
            val filters: Set<TradeFilter>? = activeFilters.value
            return if (filters != null) filters.isEmpty() else null
        }

    val accountCodeData: MutableLiveData<Boolean?>
        get() = accountCode

    /** Sets the account code flag the fragment's filter switches follow (onSubscribe sets it from the single-account state). */
    fun setAccountCode(value: Boolean) {
        accountCode.value = value
    }

    val linksData: MutableLiveData<api.LinkItem>
        get() = links

    val tradeList: ArrayList<AggTrade>
        get() = trades

    val tradeCountData: MutableLiveData<Int>
        get() = tradeCount

    val tradeListData: MutableLiveData<List<String>>
        get() = contractClarifications

    val dateRangeData: MutableLiveData<PreCreatedDateRange?>
        get() = dateRange

    val filteredTradesData: MutableLiveData<List<AggTrade>>
        get() = filteredTrades

    val activeFiltersData: MutableLiveData<Set<TradeFilter>?>
        get() = activeFilters

    val hideTotalsData: MutableLiveData<Boolean>
        get() = hideTotals

    val disclaimerFlagData: MutableLiveData<Boolean>
        get() = hasDisclaimer

    val tradeDetailFlowValue: StateFlow<TradeRecord?>
        get() = tradeDetailFlow

    val currencySymbolValue: String
        get() = currencySymbol

    /** The currency of the current trade list's P&L (the list's pnl base currency); null while no list has one. */
    val tradeCurrencyCode: String?
        get() = tradeCache?.currencySymbol

    /**
     * Cancels with failed set, so failure telemetry is logged. It then drops the cache and the
     * list and resets the shown values, leaving the failed state in place.
     */
    fun onRequestFailed() {
        cancelRequests(true)
        requestState.value = RequestState.FAILED_BACKEND
        tradeCache = null
        trades.clear()
        resetState()
    }

    val requestStateData: MutableLiveData<RequestState>
        get() = requestState

    val sortTypeData: MutableLiveData<SortType?>
        get() = sortType

    val groupsFlowValue: StateFlow<List<Any>>
        get() = groupsFlow

    /**
     * Rebuilds only when publishState finds a change in grouping, filters, count or disclaimers.
     */
    fun refreshGroups() {
        publishState()
    }

    /**
     * Reads the persisted grouping choices on every call, so a changed grouping preference is
     * picked up by the next call. The sort defaults to most recent while none is set.
     */
    fun publishState() {
        val lh = UserPersistentStorage.getInstance()?.isUnlimitedTradesGroupById() ?: false
        val la = UserPersistentStorage.getInstance()?.isUnlimitedTradesGroupByAccount() ?: false
        val sort = sortType.value ?: SortType.MOST_RECENT
        val filtered = filteredTradesFlow.value
        val filters = activeFilters.value
        val disclaimers: List<String> = buildDisclaimers()

        // Check if anything has actually changed
        val params = TradesParams(lh, la, sort, filtered, filters, disclaimers)
        // A first call always builds. Later calls build only when updateNeeded reports a
        // difference; sort changes do not come through here but through applySortToGroups.
        if (tradesState != null && !tradesState!!.updateNeeded(params)) {
            return
        }

        // Cleared before building, because the new DateGroup and TradeGroup instances register
        // themselves into these maps as they are constructed.
        dateGroups.clear()
        tradeGroups.clear()
        tradesState = TradesState(params)
        groupsFlow.value = tradesState!!.groups
    }

    val dateBoundsData: MutableLiveData<Pair<Date, Date>?>
        get() = dateBounds


    /**
     * Never returns while collection runs, because StateFlow collection does not complete, so the
     * caller's scope ends it by cancellation. Each value, starting with the current one, is
     * written to dateBounds.
     */
    suspend fun collectDateBounds() {
        dateBoundsFlow.collect { dateBounds.value = it }
    }

    suspend fun collectFilteredTrades() {
        filteredTradesFlow.collect { filteredTrades.value = it }
    }

    val disclaimerMediatorValue: MediatorLiveData<Boolean>
        get() = disclaimerMediator

    /** The P&L total is shown as unavailable while the trades carry a disclaimer (as the disclaimer observer shows it). */
    fun shouldFlagPnlAsUnavailable(): Boolean = disclaimerMediator.value == true

    /**
     * The result reaches links from the links cache, looked up again by descriptor rather than
     * read from the loaded map. A failure is only logged, with the reason sanitised.
     */
    fun loadLinks() {
        val d = LinksDescriptor.ACTIVITY_STATEMENTS_NEW.linkType()
        LinksManager.getOrRequestLinks(d, object : LinksListener {
            override fun onFailure(reason: String?) {
                logger().err(
                    "Failed to get links for descriptor " + LinksDescriptor.ACTIVITY_STATEMENTS_NEW + ". Reason: " + CoreUtils.sanitize(
                        reason
                    )
                )
            }

            override fun onLinksLoaded(linksMap: Map<String, List<api.LinkItem>>) {
                links.value = LinksCacheManager.getInstance().findLinkByDescriptor(LinksDescriptor.ACTIVITY_STATEMENTS_NEW)
            }
        })
    }

    /**
     * While subscribed and connected, it drops the cached list and requests the current range's
     * dates again. Otherwise the flag makes onSubscribe drop the cache later.
     */
    internal fun onServiceDisconnected() {
        if (isSubscribed) {
            logger().err("detected service disconnected while subscribed")

            if (Control.instance().isConnected) {
                // Drop the cached trades
                tradeCache = null

                // Re-request the trades
                val pair = dateRange.value?.dates
                if (pair != null) {
                    // With the cache cleared, requestTrades cannot short-circuit and always sends
                    // a new request.
                    requestTrades(pair)
                }
            } else {
                logger().err("request trades skipped - not connected")
                serviceWasDisconnected = true
            }
        } else {
            logger().err("detected service disconnected while not-subscribed")
            serviceWasDisconnected = true
        }
    }

    fun clearTradeDetail() {
        tradeDetailFlow.value = null
    }

    /**
     * Works on a copy of the current set; if no set exists, null is posted back. The totals are
     * recomputed in the same post, after the new set is stored.
     */
    fun removeFilter(filter: TradeFilter) {
        // Remove filter
        val nf: MutableSet<TradeFilter>? = activeFilters.value?.toMutableSet()
        nf?.remove(filter)
        post {
            activeFilters.value = nf

            // Refresh totals
            recomputeTotals()
        }
    }

    /**
     * The persisted name wins. With no sort set, it is used, or the default when nothing is
     * stored. With a sort already set, it replaces that sort only when the two differ.
     * SortType.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    fun restoreSortType() {
        val ts = PersistentSettings.getString("TRADESV2_SORT_TYPE")
        if (sortType.value == null) {
            // Use the persisted preference or the default sort type
            var st = defaultSortType
            if (ts != null) {
                st = SortType.valueOf(ts)
            }
            setSortType(st)
        } else if (ts != null) {
            val store = SortType.valueOf(ts)
            val current = sortType.value
            if (store != current) {
                setSortType(store)
            }
        }
    }

    /**
     * Copies the list out of the cache, so later changes to the cache reach trades only through
     * another call. The flags come from the cache: all-trades hides the totals and new-trades
     * shows the disclaimer. A null currency keeps the previous symbol.
     */
    internal fun applyTradeList(tc: TradeListCache) {
        trades.clear()
        requestState.value = RequestState.SUCCEEDED

        trades.addAll(tc.tradeList)
        hideTotals.value = tc.isAllTrades
        hasDisclaimer.value = tc.isNewTrades
        val cs: String? = tc.currencySymbol
        if (cs != null) {
            currencySymbol = cs
        }

        // Recalculate totals
        recomputeTotals()
    }

    /**
     * Returns false after showing the cached list when the cache has exactly the same from and to
     * dates, and true when a new request was sent. For example, a call for the same days with a
     * different end time of day does not match and sends a request.
     */
    fun requestTrades(dates: Pair<Date, Date>): Boolean {
        // Check if this requested range can be short-circuited
        if (tradeCache != null) {
            if (tradeCache!!.matchesRange(dates.first, dates.second)) {
                dateBoundsFlow.value = dates
                applyTradeList(tradeCache!!)
                return false
            }
        }

        // Cancel any current request
        cancelRequests(false)
        // The cancel above uses failed false, so any unfinished request logs cancel telemetry, and
        // its late answer no longer matches a request id.
        tradeCache = null

        // Start in the short wait state
        requestState.value = RequestState.IN_PROGRESS_SHORT
        resetState()

        if (retryFuture != null) {
            retryFuture!!.cancel(false)
        }

        // The wait before the long-wait state is 500 ms when fastRetry is set and 8000 ms
        // otherwise.
        retryFuture = scheduler.schedule(retryTask, if (fastRetry) 500L else 8000L, TimeUnit.MILLISECONDS)

        // Get the trades
        dateBoundsFlow.value = dates
        // The bounds are set before sending, so retry and daysSpanned see the new range while the
        // request runs.
        val tr = TradesRequest(false)
        tr.send(dates.first, dates.second)
        currentRequest = tr
        return true
    }

    /** The retry button of the empty state: requests the trades of the shown date range again. */
    fun retry() {
        // Does nothing while no bounds have been set.
        dateBoundsFlow.value?.let { requestTrades(it) }
    }

    /**
     * Asks only for trades that are new to the current range. onTradeList merges the answer into
     * tradeCache, or drops it when no cache exists. Nothing is sent while no range, or no range
     * dates, are set.
     */
    internal fun requestNewTrades() {
        val pnrItem: PreCreatedDateRange? = dateRange.value
        if (pnrItem != null) {
            val p = pnrItem.dates
            if (p != null) {
                val tr = TradesRequest(true)
                tr.send(p.first, p.second)
                newTradesRequest = tr
            }
        }
    }

    /** A trade row's click (the adapter's expand) opens its details. */
    override fun onTradeExpanded(tradeId: String) {
        // Nothing is shown when no list is cached or when the id is not in it. The detail carries
        // the trade's JSON text and its code descriptions.
        if (tradeCache != null) {
            // Get the trade
            val trade: AggTrade? = tradeCache!!.getTradeById(tradeId)
            if (trade != null) {
                // Serialize the trade
                val json = trade.json
                val pt = json.toString()

                // Show trade detail
                tradeDetailFlow.value = TradeRecord(pt, trade.codeDescriptions)
            }
        }
    }

    /**
     * With no active filters every trade counts; otherwise only the trades that
     * TradeFilterType.matchesFilters accepts count. Base P&L and net amount are summed only while
     * totals are not hidden. Example: two matching trades with P&L 10 and 20 and net 110 and 220
     * give P&L 30, net 330, cost 300 and 10 percent.
     */
    fun recomputeTotals() {
        var filteredPnl = 0.0
        var filteredNet = 0.0
        val filtered: List<AggTrade>
        if (activeFilters.value == null || activeFilters.value!!.isEmpty()) {
            filtered = ArrayList(trades)
            if (hideTotals.value != true) {
                for (tt: AggTrade in filtered) {
                    filteredPnl += tt.realizedPnlBase
                    filteredNet += tt.netAmountBase
                }
            }
        } else {
            val matching = ArrayList<AggTrade>()
            for (tt: AggTrade in trades) {
                if (TradeFilterType.matchesFilters(tt, activeFilters.value?.toMutableSet())) {
                    if (hideTotals.value != true) {
                        filteredPnl += tt.realizedPnlBase
                        filteredNet += tt.netAmountBase
                    }
                    matching.add(tt)
                }
            }
            filtered = matching
        }

        // Gather contract clarifications
        val updatedClarifications = ArrayList<String>()
        // One clarification type is listed per filtered trade that carries one, so a type shared
        // by two trades appears twice.
        for (trade: AggTrade in filtered) {
            val ct = trade.contractClarificationType
            if (ct != null && CoreUtils.isNotEmpty(ct)) {
                updatedClarifications.add(ct)
            }
        }

        val fPnl = filteredPnl
        val fNet = filteredNet

        // Everything visible is set in one post. publishState runs after filteredTradesFlow holds
        // the new list, because it reads that flow.
        post {
            tradeCount.value = trades.size
            filteredTradesFlow.value = filtered
            publishState()

            // While totals are hidden or a disclaimer shows, the count and P&L keep their previous
            // values, which after resetState are the unknown markers.
            if (disclaimerMediator.value != true) {
                filteredCount.value = if (trades.isEmpty()) 0 else filtered.size
                pnl.value = fPnl
                pnlPercent.value = percentOf(fPnl, fNet)
            }

            contractClarifications.value = updatedClarifications
        }
    }

    /**
     * Returns requestTrades' answer: false when the cache served the range and true when a request
     * was sent. The range item is stored through post, while the request uses the dates passed in.
     */
    fun selectDateRange(dateRangeItem: PreCreatedDateRange, dates: Pair<Date, Date>): Boolean {
        // Update the selected range
        post {
            dateRange.value = dateRangeItem
        }

        // Persist the selected date range
        val id = dateRangeItem.id
        PersistentSettings.putInt("TRADESV2_SELECTED_DATE_RANGE_ITEM", id)

        // If custom, persist that too, in the format used to read it back
        if (id == PreCreatedDateRange.CUSTOM.id) {
            // The default date format drops the time of day, and onSubscribe parses these strings
            // back with the same format.
            val ss = DateFormat.getDateInstance().format(dates.first)
            PersistentSettings.putString("TRADESV2_START_DATE", ss)

            val es = DateFormat.getDateInstance().format(dates.second)
            PersistentSettings.putString("TRADESV2_END_DATE", es)
        }

        // Request now
        return requestTrades(dates)
    }

    /**
     * Skipped while a backend or SSO failure is shown, so that state stays. Otherwise every
     * pending request, the cache and the list are dropped, and the midnight state is shown.
     */
    internal fun onMidnight() {
        // Don't take action if an error is in play
        val state = requestState.value
        if (state != RequestState.FAILED_BACKEND && state != RequestState.FAILED_SSO) {
            logger().log("onMidnight happened -> show Midnight passed UI.", true)

            // Stop future requests from firing.
            if (retryFuture != null) {
                retryFuture!!.cancel(false)
            }
            cancelRequests(false)
            tradeCache = null

            trades.clear()
            requestState.value = RequestState.MIDNIGHT
            resetState()

            // Update the UI to match the last-set date range
            val d: PreCreatedDateRange? = dateRange.value
            if (d != null) {
                // The bounds go back to the range item's dates, so the screen keeps the range that
                // was selected.
                dateBoundsFlow.value = d.dates
            } else {
                logger().err("Midnight passed while TradesSubscription is subscribed, but dateRangeItem is null. It should not happen.")
            }
        } else {
            logger().log("onMidnight happened, but RequestState is FAILED.", true)
        }
    }

    /**
     * Whole days between the shown bounds, truncated. For example, 604,800,000 ms gives 604,800 s
     * and 7 days, while 36 hours gives 1. Missing bounds count as 0 ms.
     */
    fun daysSpanned(): Int {
        val span = ((dateBoundsFlow.value?.second?.time ?: 0L) - (dateBoundsFlow.value?.first?.time ?: 0L))
        val total = span / 1000
        return (total / 60 / 60 / 24).toInt()
    }

    /**
     * The JSON must be an array of TradeFilter, as serializeFilters and buildSymbolFilters write
     * it. merge is passed as updateFilters' clear flag: false keeps the current filter-screen
     * filters, and true keeps the others. Null input changes nothing.
     */
    fun restoreFilters(json: String?, merge: Boolean = false) {
        json?.let {
            val ta = GsonBuilder().create().fromJson(it, Array<TradeFilter>::class.java)
            val set = ta.toSet()
            updateFilters(set, merge)
        }
    }

    /** Replaces either the filter-screen filters or the other ones with the given filters */
    fun updateFilters(
        filtersToUpdate: Set<TradeFilter>,
        clear: Boolean = true
    ) {
        // The new set is the kept filters plus the given ones; a given filter equal to a kept one
        // is held once.
        val updated = HashSet<TradeFilter>()

        // Add existing screen ones that are filtered off the filter screen
        // so we don't clear them out
        if (clear) {
            activeFilters.value?.let {
                for (tt: TradeFilter in it) {
                    if (!tt.type.showOnFiltersScreen) {
                        updated.add(tt)
                    }
                }
            }
        } else {
            activeFilters.value?.let {
                for (tt: TradeFilter in it) {
                    if (tt.type.showOnFiltersScreen) {
                        updated.add(tt)
                    }
                }
            }
        }

        updated.addAll(filtersToUpdate)

        // Trigger updates
        if (activeFilters.value != updated) {
            post {
                activeFilters.value = updated
                recomputeTotals()
            }
        }
    }

    /**
     * Removes the trade service listener that onSubscribe added.
     */
    override fun onFragmentUnbound(fragment: ActivityHost) {
        super.onFragmentUnbound(fragment)
        aggTradeService().removeStateListener(aggTradeListener)
    }

    /**
     * Gson writes the literal null when no set exists.
     */
    fun serializeFilters(): String {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.disableHtmlEscaping()
        val gson = gsonBuilder.create()
        return gson.toJson(activeFilters.value)
    }

    /**
     * Makes one symbol filter per distinct symbol in the loaded trades, in first-seen order,
     * written as a JSON array that restoreFilters can read back.
     */
    fun buildSymbolFilters(): String {
        val symbols = LinkedHashSet<String>()
        for (tt in trades) {
            val symbol: String? = tt.symbol
            if (symbol != null) {
                symbols.add(symbol)
            }
        }
        val gsonBuilder = GsonBuilder()
        gsonBuilder.disableHtmlEscaping()
        val gson = gsonBuilder.create()
        val filters = ArrayList<TradeFilter>(symbols.size)
        for (symbol in symbols) {
            filters.add(
                TradeFilter(
                    symbol,
                    TradeFilterType.SYMBOL
                )
            )
        }
        return gson.toJson(filters)
    }

    /**
     * The empty set and the recomputed totals are applied in one post.
     */
    fun resetFilters() {
        post {
            activeFilters.value = LinkedHashSet()
            recomputeTotals()
        }
    }

    /**
     * Puts back the initial values of the shown counts, totals, flags and list, and forgets the
     * expanded groups. trades and tradeCache are left to the callers.
     */
    fun resetState() {
        tradeCount.value = Int.MIN_VALUE
        filteredTradesFlow.value = ArrayList()
        hideTotals.value = false
        hasDisclaimer.value = false
        filteredCount.value = Int.MIN_VALUE
        pnl.value = Double.NaN
        pnlPercent.value = Double.NaN
        contractClarifications.value = ArrayList()
        expandedGroups.clear()
    }

    override fun loggerName(): String {
        return "UnlimitedTradesSubscription"
    }

    /**
     * Messages are added only when the new-trades flag is set and the range starts before the
     * past-seven-days range. A financial advisor viewing all accounts gets the all-accounts
     * message, or else, when viewing a group, the group message. A model account adds the model
     * message for any user, so at most two messages result.
     */
    fun buildDisclaimers(): List<String> {
        val list = ArrayList<String>()
        val date: Date? = dateRange.value?.startDate?.invoke()
        if (hasDisclaimer.value == true && date != null &&
            date.before(PreCreatedDateRange.PAST_7.startDate.invoke())
        ) {
            if (BaseUIUtil.isFinancialAdvisor()) {
                val account = Control.instance().currentAccount
                if (account != null && account.isAllAccounts) {
                    list.add(AndroidResources.getString(R.string.TRADES_V2_FA_ACCOUNT_ALL_DISCLAIMER))
                } else {
                    val groupAccount = Control.instance().currentAccount
                    if (groupAccount != null && groupAccount.isGroup) {
                        list.add(AndroidResources.getString(R.string.TRADES_V2_FA_ACCOUNT_GROUP_DISCLAIMER))
                    }
                }
            }
            val account = Control.instance().currentAccount
            if (account != null && account.isModel) {
                list.add(AndroidResources.getString(R.string.TRADES_V2_ACCOUNT_MODEL_DISCLAIMER))
            }
        }
        return list
    }

    /**
     * Undoes onSubscribe's registrations, cancels requests with cancel telemetry and drops the
     * cache before the base class runs.
     */
    override fun onUnsubscribe() {
        // Remove individual listeners
        Control.instance().getWebSocket().removeListener(socketStateListener)

        // Unregister trades refresh
        LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(tradeOccurredReceiver)

        // Reset state
        cancelRequests(false)
        tradeCache = null

        // Stop midnight timer
        midnightTimer.stop()

        // Stop short requests
        if (retryFuture != null) {
            retryFuture!!.cancel(false)
        }

        // Call super behavior
        super.onUnsubscribe()
    }

    /**
     * Registration happens before the range is selected, so a disconnect or a trade broadcast
     * during the first request is seen. A range already set by an earlier subscription is reused.
     * Otherwise the stored id is restored, and a custom id also restores its bounds; the default
     * range is used when nothing is stored.
     */
    override fun onSubscribe() {
        // Call super behavior
        super.onSubscribe()
        accountCode.value = Control.instance().allocationHolder.isSingleAccount
        if (serviceWasDisconnected) {
            logger().err("detected serviceWasDisconnected -> clear tradesCache")
            serviceWasDisconnected = false
            tradeCache = null
        }

        // Watch the connection for SSO errors
        Control.instance().getWebSocket().addListener(socketStateListener)

        // Register receivers for service state changes and trade events
        val service = aggTradeService()
        service.addStateListener(aggTradeListener)
        LocalBroadcastManager.getInstance(TwsApp.instance())
            .registerReceiver(tradeOccurredReceiver, IntentFilter("TradeOccuredHandler.TradeOccurred"))

        // Attempt to restore the last-set PreCreatedDateRangeItem by either ID, or dates
        var newestRange: PreCreatedDateRange? = dateRange.value
        if (newestRange == null) {
            val storedId: Int? = PersistentSettings.getInt("TRADESV2_SELECTED_DATE_RANGE_ITEM")
            if (storedId != null) {
                if (storedId == PreCreatedDateRange.CUSTOM.id) {
                    // Restore custom dates
                    val start: String? = PersistentSettings.getString("TRADESV2_START_DATE")
                    if (start != null) {
                        // A missing end date falls back to the start date. DateFormat.parse throws
                        // ParseException for text it cannot read.
                        dateBoundsFlow.value = Pair(
                            DateFormat.getDateInstance().parse(start),
                            DateFormat.getDateInstance()
                                .parse(PersistentSettings.getString("TRADESV2_END_DATE") ?: start)
                        )
                    }
                }
                // fromId's result is asserted non-null, so a stored id that maps to no range
                // throws.
                newestRange = PreCreatedDateRange.fromId(storedId)!!
            } else {
                newestRange = defaultDateRange
            }
        }

        // Get out the last persisted sort type
        restoreSortType()

        // Attempt to select the date range that had been set.  On success, new trades will be requested
        // by the date range change, so we don't need to request trades explicitly.  Otherwise, new
        // trades must be requested.
        val dates = newestRange.dates
        // When selectDateRange answers from the cache, or when the range has no dates,
        // requestNewTrades fetches only the new trades for the range.
        if (dates == null || !selectDateRange(newestRange, dates)) {
            requestNewTrades()
        }
        midnightTimer.start()
    }

    /**
     * The choice is persisted at once, while the live data and the group order change in a post.
     * The telemetry uses the day span of the shown bounds.
     */
    fun setSortType(sortType: SortType) {
        PersistentSettings.putString("TRADESV2_SORT_TYPE", sortType.name)
        post {
            this.sortType.value = sortType
            applySortToGroups(sortType)
        }

        TradesLogger.logSorting(daysSpanned(), sortType.sortingField())
    }

    /**
     * failed selects which telemetry each cancelled request logs. Both references are cleared even
     * when nothing was outstanding.
     */
    fun cancelRequests(failed: Boolean) {
        if (currentRequest != null) {
            currentRequest!!.cancel(failed)
        }
        currentRequest = null
        if (newTradesRequest != null) {
            newTradesRequest!!.cancel(failed)
        }
        newTradesRequest = null
    }

    /**
     * Each sort type picks one comparator for the groups; the order of rows inside each group is
     * not touched.
     */
    internal fun sortTradeGroups(groups: List<TradeGroup>, type: SortType): List<TradeGroup> {
        return when (type) {
            SortType.MOST_RECENT -> groups.sortedWith(GroupFirstByQtyDesc())
            SortType.AZ -> groups.sortedWith(GroupFirstByPriceAsc())
            SortType.ZA -> groups.sortedWith(GroupFirstByPriceDesc())
        }
    }

    /**
     * Uses the same mapping from sort type to comparator, here for single rows.
     */
    internal fun sortTradeItems(items: List<TradeItem>, type: SortType): List<TradeItem> {
        return when (type) {
            SortType.MOST_RECENT -> items.sortedWith(ItemByQtyDesc())
            SortType.AZ -> items.sortedWith(ItemByPriceAsc())
            SortType.ZA -> items.sortedWith(ItemByPriceDesc())
        }
    }

    /**
     * Reorders the existing build without rebuilding it, and emits only when the sort actually
     * changed.
     */
    fun applySortToGroups(type: SortType) {
        if (tradesState == null) return
        if (tradesState!!.applySortType(type)) {
            groupsFlow.value = tradesState!!.groups
        }
    }

    /**
     * Returns true for any key and state without changing anything.
     */
    override fun setFilter(key: CaseInsensitiveKey?, enabled: Boolean): Boolean {
        return true
    }

    /** A partial fill header's click (the adapter's collapse) toggles its group. */
    override fun onTradeCollapsed(id: String) {
        // The id must belong to a multi-trade group of the current build, because only those are
        // in tradeGroups; otherwise !! throws. The groups getter rebuilds the flat list, so the
        // toggled header's rows appear or disappear.
        val g = tradeGroups[id]!!
        g.toggle()
        groupsFlow.value = tradesState!!.groups
    }

    override fun onFragmentBinding(fragment: ActivityHost) {
        // Call super behavior
        super.onFragmentBinding(fragment)

        // Refresh trades
        val pending = pendingTradeRefresh.getAndSet(false)
        if (pending) {
            requestNewTrades()
        }

        // Re-apply sort settings
        if (isSubscribed) {
            // The sort is restored only while subscribed.
            restoreSortType()
        }

        // Load links
        if (AllowedFeatures.isSessionReady()) {
            // Links are requested only once the session is ready.
            loadLinks()
        }
    }

    /**
     * One request for a range, where newTradesOnly asks the service for new trades only. The id is
     * set only while the service holds the command, and every answer is matched against it.
     */
    inner class TradesRequest(private val newTradesOnly: Boolean) {
        private var requestId: String? = null
        private var telemetry: RequestTelemetry? = null
        /**
         * The callback keeps both the subscription and this request, so answers reach onTradeList
         * and onError here.
         */
        private val callback = RequestTradesCallback(this@UnlimitedTradesSubscription, this)

        /**
         * Does nothing for a request that never got an id or has already finished. Otherwise it
         * removes the command, logs telemetry and clears the id, so a late answer no longer
         * matches.
         */
        fun cancel(failed: Boolean) {
            val id = requestId
            if (id != null) {
                aggTradeService().removeCommand(id)
                reportTelemetry(failed)
                requestId = null
            }
        }

        /**
         * Sends for the current account. When the service returns no id, neither the id nor the
         * telemetry is set, so a later cancel does nothing. The telemetry day span is whole days,
         * so bounds 7 days apart give 7.
         */
        fun send(tradesDateFrom: Date, tradesDateTo: Date) {
            val fields = AggTradeDataService.AggTradeDataFields.allFields()
            val service = aggTradeService()
            val id = service.requestTradesForCurrentAccount(
                tradesDateFrom, tradesDateTo, fields, newTradesOnly, callback,
                Control.instance().currentAccount?.accountCode
            )
            if (id != null) {
                requestId = id
                telemetry = RequestTelemetry(
                    System.currentTimeMillis(),
                    ((tradesDateTo.time - tradesDateFrom.time) / 1000 / 60 / 60 / 24).toInt()
                )
            } else {
                logger().err("AggTradeDataService refused to send a trade list request. It should not happen.")
            }
        }

        /**
         * Only the awaited request's error counts. Without a cached list the backend failure is
         * shown; with one, the list stays on screen. The id and telemetry are cleared either way,
         * so a later cancel logs nothing.
         */
        internal fun onError(id: String?) {
            if (id == requestId) {
                if (tradeCache == null) {
                    requestState.value = RequestState.FAILED_BACKEND
                } else {
                    logger().err(
                        "Error arrived for " + (if (newTradesOnly) "newTrades" else "allTrades") +
                            " request (requestId=" + id +
                            "), but we have cached trade list so we keep it and ignore the error."
                    )
                }
                requestId = null
                telemetry = null
            } else {
                logger().err("Trade list error arrived to the subscription for requestId=$id, but the expected is requestId=$requestId")
            }
        }

        /**
         * A matching answer is merged into an existing cache, whichever kind of request it
         * answers, or becomes the cache when it is a full list. A new-trades answer that finds no
         * cache is discarded.
         */
        internal fun onTradeList(id: String?, cache: TradeListCache) {
            if (id == requestId) {
                val existing = tradeCache
                if (existing != null) {
                    existing.addTrades(cache, logger())
                    applyTradeList(existing)
                } else if (newTradesOnly) {
                    logger().warning("Trade list refresh (newTrades) arrived, but no local trade list to update.")
                } else {
                    tradeCache = cache
                    applyTradeList(cache)
                }
                requestId = null
                telemetry = null
            } else {
                logger().err("Trade list arrived to the subscription for requestId=$id, but the expected is requestId=$requestId")
            }
        }

        /**
         * Called only from cancel. failed logs a failure, otherwise a cancel is logged, each with
         * the elapsed milliseconds since send and the day span.
         */
        fun reportTelemetry(failed: Boolean) {
            val t = telemetry
            if (t != null) {
                val paper = Control.instance().allocationHolder.isSingleAccount
                val elapsed = Calendar.getInstance().timeInMillis - t.startTime
                if (failed) {
                    TradesLogger.logRequestFailure(t.days, paper, true, elapsed)
                } else {
                    TradesLogger.logRequestCancel(t.days, paper, elapsed)
                }
                telemetry = null
            } else {
                logger().err("Trades v2's telemetry is triggered, but no data to report. It should not happen.")
            }
        }

        /**
         * The start time in epoch milliseconds and the requested day span.
         */
        inner class RequestTelemetry(val startTime: Long, val days: Int)
    }

    /**
     * The short wait and the long wait are the same request before and after retryTask fires.
     * onMidnight leaves the two failed states alone.
     */
    enum class RequestState {
        IN_PROGRESS_SHORT,
        IN_PROGRESS_LONG,
        FAILED_BACKEND,
        FAILED_SSO,
        SUCCEEDED,
        MIDNIGHT
    }

    /**
     * Holds trades keyed by trade id for one date range and account. A list with two trades of the
     * same id keeps the later one.
     */
    class TradeListCache(
        tradeList: List<AggTrade>,
        val isAllTrades: Boolean,
        val isNewTrades: Boolean,
        val currencySymbol: String?,
        private val dateRangeFrom: Date,
        private val dateRangeTo: Date,
        private val accountCode: String
    ) {
        /**
         * A var, because addTrades replaces the map with a merged copy.
         */
        private var tradesById: Map<String, AggTrade> = tradeList.associateBy { it.tradeId }

        /**
         * Merges only a source with the same range and account. Source trades replace those with
         * the same id, and new ids are appended. It returns itself in either case.
         */
        fun addTrades(source: TradeListCache, log: Logger): TradeListCache {
            if (matchesRangeOf(source) && accountCode == source.accountCode) {
                tradesById = tradesById + source.tradesById
            } else {
                log.err("TradeListCache.addTrades(source) is called with incompatible source. Nothing is added from source. This should not happen.")
            }
            return this
        }

        /**
         * Uses exact Date equality, to the millisecond.
         */
        fun matchesRange(from: Date, to: Date): Boolean {
            return dateRangeFrom == from && dateRangeTo == to
        }

        fun matchesRangeOf(other: TradeListCache): Boolean {
            return matchesRange(other.dateRangeFrom, other.dateRangeTo)
        }

        fun getTradeById(id: String): AggTrade? {
            return tradesById[id]
        }

        /**
         * Built fresh on each read, in the map's order.
         */
        val tradeList: List<AggTrade>
            get() = tradesById.values.toList()
    }

    /**
     * The rows of one day. Building it registers its header in dateGroups and lays the trades out
     * in one of four ways, which leaves exactly one of dayGroups, flatTrades and cached non-null.
     */
    inner class DateGroup(
        private val dateStr: String,
        dayPnl: Double,
        groupPartialFills: Boolean,
        groupByAccount: Boolean,
        sortType: SortType,
        filteredTradesForDateGroup: List<AggTrade>
    ) {
        val header: DateHeaderItem
        private var dayGroups: List<AccountGroup>? = null
        private var flatTrades: List<TradeGroup>? = null
        private var cached: List<TradeItem>? = null

        init {
            // The label serves as both the id and the date text of the header.
            header = DateHeaderItem(dateStr, dateStr, dayPnl, currencySymbolValue)
            dateGroups.put(dateStr, header)

            if (groupByAccount) {
                if (groupPartialFills) {
                    // First by account, then by partial fill group
                    val accountTrades = sortedMapOf<String, MutableList<AggTrade>>(
                        Comparator<String> { a1, a2 -> a1.compareTo(a2) }
                    )
                    for (tt in filteredTradesForDateGroup) {
                        CommonUtils2.putIntoList(accountTrades, tt.accountId, tt)
                    }
                    val groups = ArrayList<AccountGroup>()
                    for (entry in accountTrades.entries) {
                        // Each account's trades go through partial fill grouping and then the
                        // group sort.
                        val accountGroups = sortTradeGroups(filterPartial(entry.value), sortType)
                        groups.add(AccountGroup(entry.key, null, accountGroups))
                    }
                    dayGroups = groups
                } else {
                    // By account only
                    val accountItems = sortedMapOf<String, MutableList<TradeItem>>(
                        Comparator<String> { a1, a2 -> a1.compareTo(a2) }
                    )
                    for (tt in filteredTradesForDateGroup) {
                        CommonUtils2.putIntoList(accountItems, tt.accountId, toItem(tt, false))
                    }
                    val groups = ArrayList<AccountGroup>()
                    for (entry in accountItems.entries) {
                        val items = sortTradeItems(entry.value, sortType)
                        groups.add(AccountGroup(entry.key, items, null))
                    }
                    dayGroups = groups
                }
            } else if (groupPartialFills) {
                // Partial fill grouping
                flatTrades = sortTradeGroups(filterPartial(filteredTradesForDateGroup), sortType)
            } else {
                // Add normal filtered list
                val items = ArrayList<TradeItem>(filteredTradesForDateGroup.size)
                for (tt in filteredTradesForDateGroup) {
                    items.add(toItem(tt, false))
                }

                // Sort
                cached = sortTradeItems(items, sortType)
            }
        }

        /**
         * Trades with the same buildKey for this date form one group. When a key gets its second
         * trade, the first is re-flagged as the partial fill header, and later trades of that key
         * are built as partial fill parts. Keys are ordered ascending, and rows within a group
         * always use the most-recent sort, whatever sort was chosen.
         */
        fun filterPartial(filtered: List<AggTrade>): List<TradeGroup> {
            // Populate groups: groupKey -> List<Entries>
            val groups = sortedMapOf<String, MutableList<TradeItem>>(
                Comparator<String> { g1, g2 -> g1.compareTo(g2) }
            )
            for (tt in filtered) {
                val key = tt.buildKey(dateStr)

                CommonUtils2.putIntoList(groups, key, toItem(tt, groups.containsKey(key)))

                val items = groups[key]!!
                if (items.size == 2) {
                    // Example: three trades under one key give a header, a part and a part, and
                    // their TradeGroup aggregates all three.
                    items[0] = items[0].copy(isPartialFillHeader = true)
                }
            }

            // Keep track of groups
            val gToT = ArrayList<TradeGroup>()

            // Sort each group overall
            for (entry in groups.entries) {
                val key = entry.key
                val group = TradeGroup(key, sortTradeItems(entry.value, SortType.MOST_RECENT), dateStr)
                gToT.add(group)
            }
            return gToT
        }

        /**
         * Rows link back to this day's header through header.id.
         */
        fun toItem(trade: AggTrade, partOfPartialFill: Boolean): TradeItem {
            return TradeItem.fromTrade(trade, partOfPartialFill, header.id)
        }

        /**
         * Puts the header first, followed by whichever layout was built.
         */
        fun flatten(): List<Any> {
            val result = ArrayList<Any>()
            result.add(header)
            cached?.let { result.addAll(it) }

            dayGroups?.let {
                for (g in it) {
                    result.addAll(g.flatten())
                }
            }

            flatTrades?.let {
                for (c in it) {
                    result.addAll(c.flatten())
                }
            }
            return result
        }

        /**
         * Re-sorts only the top level of the layout; rows inside a partial fill group keep their
         * order.
         */
        fun changeSort(newSortType: SortType) {
            // Sort cache
            cached?.let {
                cached = sortTradeItems(it, newSortType)
            }

            // Sort groups
            dayGroups?.let {
                for (g in it) {
                    g.changeSort(newSortType)
                }
            }

            // Sort flat trades
            flatTrades?.let {
                flatTrades = sortTradeGroups(it, newSortType)
            }
        }
    }

    /**
     * The whole grouped list for one set of parameters.
     */
    inner class TradesState(params: TradesParams) {
        private val sortedGroups: MutableList<DateGroup> = ArrayList()
        /**
         * Holds the live data object itself, not its current set.
         */
        private val filtersData: MutableLiveData<Set<TradeFilter>?> = activeFiltersData
        private val groupByAccount: Boolean = params.groupByAccount
        private val groupPartialFills: Boolean = params.groupPartialFills
        private var sortOrder: SortType = params.sortType
        private val count: Int = params.filteredTrades.size
        private val disclaimers: List<String> = params.disclaimerMessages
        private val footnotes: List<DisclaimerFootnoteItem>

        /**
         * Trades are bucketed by local day in the device's zone, newest day first. Each day's P&L
         * is the sum of its trades' realized base P&L, whether or not totals are hidden; for
         * example, two trades of one day with 5 and -2 give 3.
         */
        init {
            val pnlMap = LinkedHashMap<LocalDate, Double>()
            val tradesByDate = sortedMapOf<LocalDate, MutableList<AggTrade>>(
                Comparator<LocalDate> { d1, d2 -> d2.compareTo(d1) }
            )
            for (tt in params.filteredTrades) {
                val date = toLocalDate(tt.tradeTimeMillis)
                CommonUtils2.putIntoList(tradesByDate, date, tt)
                pnlMap[date] = (pnlMap[date] ?: 0.0) + tt.realizedPnlBase
            }
            for (entry in tradesByDate.entries) {
                val label = formatDate(entry.key)
                val dayPnl = pnlMap[entry.key]!!
                sortedGroups.add(
                    DateGroup(
                        label, dayPnl, params.groupPartialFills, params.groupByAccount,
                        params.sortType, entry.value
                    )
                )
            }
            // Each build gives the footnotes fresh random ids.
            footnotes = params.disclaimerMessages.map { s -> DisclaimerFootnoteItem(UUID.randomUUID().toString(), s) }
        }

        /**
         * Built anew on each read, so expansion changes made by toggle show up on the next read.
         * Footnotes come after all days.
         */
        val groups: List<Any>
            get() {
                val result = ArrayList<Any>()
                for (group in sortedGroups) {
                    result.addAll(group.flatten())
                }
                result.addAll(footnotes)
                return result
            }

        /**
         * The sort order is not compared here; applySortType handles it.
         */
        fun updateNeeded(params: TradesParams): Boolean {
            return groupPartialFills != params.groupPartialFills ||
                groupByAccount != params.groupByAccount ||
                filtersData != params.filters ||
                count != params.filteredTrades.size ||
                disclaimers != params.disclaimerMessages
        }

        /**
         * Returns true only when the order changed, after re-sorting every day in place.
         */
        fun applySortType(newSortType: SortType): Boolean {
            if (sortOrder != newSortType) {
                sortOrder = newSortType
                for (group in sortedGroups) {
                    group.changeSort(newSortType)
                }
                return true
            }
            return false
        }
    }

    /**
     * The inputs that publishState compares against the last build.
     */
    class TradesParams(
        val groupPartialFills: Boolean,
        val groupByAccount: Boolean,
        val sortType: SortType,
        val filteredTrades: List<AggTrade>,
        val filters: Set<TradeFilter>?,
        val disclaimerMessages: List<String>
    )

    /**
     * A group of rows. A single trade stays a plain row, while several trades get an aggregated
     * header and register in tradeGroups. Such a group starts expanded or collapsed as
     * expandedGroups remembers, and collapsed by default.
     */
    inner class TradeGroup(groupId: String, val trades: List<TradeItem>, dateString: String) {
        private var header: TradeItem? = null

        init {
            if (trades.size > 1) {
                val expanded = expandedGroups[groupId] ?: false
                // Aggregate
                header = TradeItem.aggregate(trades, groupId, expanded, dateString)
                tradeGroups.put(groupId, this)
            }
        }

        fun flatten(): List<TradeItem> {
            val result = ArrayList<TradeItem>()
            val h = header
            if (h != null) {
                result.add(h)
                // Children follow only an expanded header.
                if (h.isHeaderExpanded) {
                    result.addAll(trades)
                }
            } else {
                // If there's only one item, don't let it be a child item.  Always let it be a top level item.
                result.add(trades[0])
            }
            return result
        }

        /**
         * Only valid for groups with a header, that is, groups of more than one trade. The header
         * copy replaces the old one, and the new state goes to expandedGroups under the header's
         * id.
         */
        fun toggle() {
            val expanded = !header!!.isHeaderExpanded
            header = header!!.copy(isHeaderExpanded = expanded)
            expandedGroups.put(header!!.id, expanded)
        }
    }

    /**
     * The rows of one account. Either plain items or partial fill groups are set, depending on
     * DateGroup's choice.
     */
    inner class AccountGroup(account: String, private var items: List<TradeItem>?, private var groups: List<TradeGroup>?) {
        /**
         * A new random header id for every build.
         */
        private val header: AccountHeaderItem = AccountHeaderItem(UUID.randomUUID().toString(), account)

        fun flatten(): List<Any> {
            val result = ArrayList<Any>()
            result.add(header)
            items?.let { result.addAll(it) }
            groups?.let {
                for (g in it) {
                    result.addAll(g.flatten())
                }
            }
            return result
        }

        /**
         * Only the top-level list is re-sorted.
         */
        fun changeSort(newSortType: SortType) {
            // Sort items
            items?.let {
                items = sortTradeItems(it, newSortType)
            }

            // Sort groups
            groups?.let {
                groups = sortTradeGroups(it, newSortType)
            }
        }
    }

    companion object {
        /** The connection's name of the aggregated trade data service. */
        const val AGG_TRADE_SERVICE = "agg-trade-data"

        /**
         * The connection's trade data service, added to the connection on first use (the
         * connection keeps one service per name).
         */
        @JvmStatic
        fun aggTradeService(): AggTradeDataService {
            // The service is created once, and later calls find it by name.
            val connection = Control.instance().getWebSocket()
            if (connection.getService(AGG_TRADE_SERVICE) == null) {
                connection.addService(AggTradeDataService(AGG_TRADE_SERVICE))
            }
            // The cast holds for the service added above under this name.
            return connection.getService(AGG_TRADE_SERVICE) as AggTradeDataService
        }

        /**
         * When set, shortens the short-wait timer from 8000 ms to 500 ms.
         */
        @JvmField
        var fastRetry: Boolean = false

        @JvmField
        val defaultDateRange = PreCreatedDateRange.TODAY

        @JvmField
        val defaultSortType = SortType.MOST_RECENT

        /** P&L as a percentage of the cost (net amount minus P&L), NaN when there is no positive cost */
        private fun percentOf(pnl: Double, netAmount: Double): Double {
            // Example: P&L 50 with net 550 gives cost 500 and 10; P&L -50 with net 450 gives cost
            // 500 and -10; a net equal to the P&L gives NaN.
            val cost = netAmount - pnl
            return if (cost > 0.0) pnl / cost * 100 else Double.NaN
        }

        private fun formatDate(date: LocalDate): String {
            // Uses the device locale's short date style, and this text is both the label and the
            // key of a day.
            return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))
        }

        private fun toLocalDate(millis: Long): LocalDate {
            // Uses the device's default zone, so the same trade can fall on different days on
            // devices in different zones.
            return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
        }
    }
}

/** The sort's field as the trades telemetry logs it (A-Z sorts the symbols ascending, Z-A descending). */
private fun SortType.sortingField(): SortingField = when (this) {
    SortType.MOST_RECENT -> SortingField.MOST_RECENT
    SortType.AZ -> SortingField.SYMBOL_ASC
    SortType.ZA -> SortingField.SYMBOL_DESC
}
