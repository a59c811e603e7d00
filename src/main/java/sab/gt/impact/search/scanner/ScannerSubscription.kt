/*
 * Keeps a scanner's instrument list and filter definitions in step with a server subscription and
 * pushes them into the hosting ScannerInstrumentsFragment. Each instance registers itself with
 * SubscriptionManager on construction. onStart sends an instruments request when nothing is
 * cached, and a filters request once requestFilters has flagged one; onStop forwards any open
 * request ids to the dispatcher. The callbacks parse the JSON replies, dropping entries that fail
 * to parse. The instruments reply then moves to the UI thread, where setInstrumentsAndFilters
 * stores the result or failure and hands it to the fragment. Changing the instrument ids clears
 * the cache and resubscribes, so the next onStart fetches again.
 */
package sab.gt.impact.search.scanner

import android.app.Activity
import app.client.SubscriptionManager
import control.Control
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import lookup.parsers.FiltersParser
import lookup.parsers.InstrumentsParser
import app.activity.base.ActivityHost
import app.shared.activity.base.BaseSubscription

class ScannerSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val scannerType: ScannerType,
) : BaseSubscription(key) {

    /**
     * Id of the pending instruments request; set by onStart and cleared by either a reply or
     * onStop.
     */
    private var instrumentsRequestId: String? = null
    /**
     * Id of the filters request sent by onStart; onStop forwards it and clears it.
     */
    private var filtersRequestId: String? = null
    private var instruments: Array<Instrument>? = null
    /**
     * Failure from the last instruments load, passed to the fragment with the instruments; null
     * after a success or an id change.
     */
    private var filters: LoadFailure? = null

    init {
        // Registers every instance with SubscriptionManager as soon as it is constructed.
        SubscriptionManager.addSubscription(this)
    }

    /**
     * Set by requestFilters and cleared by either filters callback; while it is true, each onStart
     * sends a filters request.
     */
    private var filtersPending = false
    private var instrumentIds: Array<String>? = null

    override fun attachActivity(activity: Activity?) {
        attachScannerActivity(activity as ScannerInstrumentsActivity?)
    }

    override fun attachFragment(fragmentProxy: ActivityHost) {
        super.attachFragment(fragmentProxy)
    }

    override fun onActivityCreated(activity: Activity?) {
        onScannerActivityAttached(activity as ScannerInstrumentsActivity?)
    }

    override fun onFragmentCreated(fragmentProxy: ActivityHost) {
        super.onFragmentCreated(fragmentProxy)
        // Fills a newly created fragment with whatever instruments or failure are already cached.
        applyInstrumentsToFragment(fragmentProxy)
    }

    // Cached instruments are dropped so that they are requested again.
    override fun resubscribe() {
        instruments = null
        super.resubscribe()
    }

    open fun attachScannerActivity(activity: ScannerInstrumentsActivity?) {
    }

    open fun onScannerActivityAttached(activity: ScannerInstrumentsActivity?) {
    }

    fun setInstrumentIds(ids: Array<String>?) {
        // Equal contents skip the reset, so passing ["1","2"] again does nothing. A null argument
        // never matches, so setting null twice still clears the cache and resubscribes.
        if (ids != null && instrumentIds != null && ids.contentEquals(instrumentIds!!)) {
            return
        }
        instrumentIds = ids
        // Dropping cached instruments makes the next onStart send a new instruments
        // request for the new ids.
        instruments = null
        filters = null
        // The fragment at once gets null instruments and no failure, until the new load arrives.
        fragmentProxy()?.let { applyInstrumentsToFragment(it) }
        if (isSubscribed()) {
            // Only a live subscription is restarted; otherwise the request goes out on the next
            // start.
            resubscribe()
        }
    }

    fun requestFilters() {
        filtersPending = true
    }

    /**
     * Assumes the host's fragment is a ScannerInstrumentsFragment; the cast throws otherwise.
     */
    private fun applyInstrumentsToFragment(host: ActivityHost) {
        (host.fragment as ScannerInstrumentsFragment).setInstruments(instruments, filters)
    }

    fun setLoadedInstruments(instruments: Array<Instrument>?) {
        setInstrumentsAndFilters(instruments, null)
    }

    private fun handleInstrumentsFailure(reason: String?) {
        logger().err("onInstrumentsReceivedFailure(reason = $reason)")
        setInstrumentsAndFilters(null, LoadFailure(reason))
    }

    /**
     * Clearing the request id here marks the request as finished, so onStop does not
     * forward a completed id.
     */
    fun setInstrumentsAndFilters(instruments: Array<Instrument>?, filters: LoadFailure?) {
        instrumentsRequestId = null
        this.instruments = instruments
        this.filters = filters
        // With no fragment attached the values are only cached, and onFragmentCreated applies them
        // later.
        fragmentProxy()?.let { applyInstrumentsToFragment(it) }
    }

    private fun sendFiltersToFragment(filters: Array<ScannerFiltersSubscription.ScannerFilter>) {
        // Filters are not cached, so a reply that arrives with no fragment attached is discarded.
        val host = fragmentProxy() ?: return
        (host.fragment as ScannerInstrumentsFragment).onFiltersLoaded(filters)
    }

    override fun onStart() {
        if (instruments == null) {
            instrumentsRequestId = Control.getInstance().sendMessageWithArgs(
                scannerType.m_instrumentsFixId,
                instrumentIds,
                InstrumentsCallback()
            )
        }
        if (filtersPending) {
            filtersRequestId = Control.getInstance().sendMessageWithCallback(
                scannerType.m_filtersFixId,
                FiltersCallback()
            )
        }
    }

    override fun onStop() {
        // Open requests are handed to the dispatcher and forgotten, so a later onStart begins
        // clean.
        instrumentsRequestId?.let { id ->
            Control.getInstance().forwardToDispatcher(id)
            instrumentsRequestId = null
        }
        filtersRequestId?.let { id ->
            Control.getInstance().forwardToDispatcher(id)
            filtersRequestId = null
        }
    }

    class Instrument(jsonData: JSONObject) {
        /**
         * getInt throws JSONException when conid is missing or not numeric; parseInstruments
         * catches it and skips the entry.
         */
        val conId: Int = jsonData.getInt("conid")

        companion object
    }

    inner class FiltersCallback : FiltersParser.FiltersListener {
        override fun onFilters(filterJsonArray: JSONArray) {
            filtersPending = false
            val result = parseFilters(filterJsonArray)
            runInUiThread { sendFiltersToFragment(result) }
        }

        override fun onError(reason: String?) {
            filtersPending = false
            logger().err("FiltersProcessor.onFail: $reason")
        }

        // Entries that fail to parse are logged and left out.
        private fun parseFilters(array: JSONArray): Array<ScannerFiltersSubscription.ScannerFilter> {
            val filters = ArrayList<ScannerFiltersSubscription.ScannerFilter>()
            for (i in 0 until array.length()) {
                try {
                    filters.add(ScannerFiltersSubscription.ScannerFilter(array.getJSONObject(i)))
                } catch (e: JSONException) {
                    logger().err(
                        "parseFilters(...) - Parsing a Filter instance is failed and dropped.",
                        e
                    )
                }
            }
            return filters.toTypedArray()
        }
    }

    inner class InstrumentsCallback : InstrumentsParser.InstrumentsListener {
        override fun onInstruments(instrumentJsonArray: JSONArray) {
            val result = parseInstruments(instrumentJsonArray)
            runInUiThread { setLoadedInstruments(result) }
        }

        override fun onError(reason: String?) {
            // A failure clears the instruments and keeps the reason, which the fragment receives
            // as a LoadFailure.
            runInUiThread { handleInstrumentsFailure(reason) }
        }

        // Entries that fail to parse are logged and left out.
        fun parseInstruments(array: JSONArray): Array<Instrument> {
            val instruments = ArrayList<Instrument>()
            for (i in 0 until array.length()) {
                try {
                    instruments.add(Instrument(array.getJSONObject(i)))
                } catch (e: JSONException) {
                    logger().err(
                        "parseInstruments(...) - Parsing a Instrument instance is failed and dropped.",
                        e
                    )
                }
            }
            return instruments.toTypedArray()
        }
    }

    class LoadFailure(val reason: String?)
}
