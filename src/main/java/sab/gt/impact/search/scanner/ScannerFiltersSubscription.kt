/*
 * Requests the filter definitions for one ScannerType and delivers them, along with the selected
 * option ids, to ScannerFiltersFragment. onStart sends the request with a FiltersLoader callback
 * and keeps its id, and onStop hands that id to the dispatcher. Parsed results or failures come
 * back through runOnActivity and are cached with a failed flag. pushFilters sends them to the
 * fragment if one is attached, and onFragmentCreated sends the cached state again to a newly
 * created fragment. Selected ids come from the fragment when it attaches, or from
 * UserPersistentStorage while none are set.
 */
package sab.gt.impact.search.scanner

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import app.client.SubscriptionManager
import control.Control
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import lookup.parsers.FiltersParser
import app.activity.base.ActivityHost
import app.activity.base.BaseActivity
import app.shared.activity.base.BaseSubscription
import app.shared.persistent.UserPersistentStorage

/**
 * A subscription to filters of a specified ScannerType
 */
class ScannerFiltersSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val scannerType: ScannerType
) : BaseSubscription(key) {

    /**
     * Null until the first result and again after a failure. The cache lets onFragmentCreated
     * resend the last result.
     */
    private var filters: Array<ScannerFilter>? = null
    private var selectedOptionIds: List<String>? = null
    /**
     * Set by onError and reset by the next successful result.
     */
    private var failed = false
    /**
     * Set in onStart and cleared in onStop, so a second onStop does nothing.
     */
    private var requestId: String? = null

    init {
        // Registers itself as soon as it is constructed.
        SubscriptionManager.addSubscription(this)
    }

    //region Fragment lifecycle
    override fun attachActivity(activity: Activity) {
        onActivityAttached(activity as BaseActivity<*>)
    }

    override fun attachFragment(fragmentProxy: ActivityHost) {
        // Read before super.attachFragment runs. The cast requires the host fragment to be a
        // ScannerFiltersFragment.
        selectedOptionIds = (fragmentProxy.fragment as ScannerFiltersFragment).getSelectedOptionIds()
        super.attachFragment(fragmentProxy)
    }

    /**
     * Wrapper method over BaseActivity, called from onActivityCreated()
     */
    open fun onActivityReady(activity: BaseActivity<*>) {}

    override fun onActivityCreated(activity: Activity) {
        onActivityReady(activity as BaseActivity<*>)
    }

    override fun onFragmentCreated(fragmentProxy: ActivityHost) {
        super.onFragmentCreated(fragmentProxy)
        // Fills in stored selections when the fragment supplied none, before the cached state is
        // sent.
        loadSelectedOptions()
        (fragmentProxy.getFragment() as ScannerFiltersFragment).setFilters(
                filters,
                selectedOptionIds,
                failed
        )
    }

    //endregion

    private fun onFiltersReceived(filters: Array<ScannerFilter>) {
        // Lets a success that follows an error be shown as a normal result.
        failed = false
        pushFilters(filters)
    }

    /**
     * Passes filters to the UI so that it can show them.
     */
    private fun pushFilters(filters: Array<ScannerFilter>?) {
        this.filters = filters
        // Runs on every push but changes nothing once selected ids are present.
        loadSelectedOptions()
        // With no fragment attached the state is only cached, and onFragmentCreated delivers it
        // later.
        fragmentProxy()?.let { f ->
            (f.fragment as ScannerFiltersFragment).setFilters(
                    this.filters,
                    selectedOptionIds,
                    failed
            )
        }
    }

    private fun loadSelectedOptions() {
        // Load the last saved selected options only while none are set yet.
        if (selectedOptionIds.isNullOrEmpty()) {
            val optionIds = ArrayList<String>()
            // check if there were selected option ids saved by the user last time
            UserPersistentStorage.getInstance()
                    ?.getScannerFilters(scannerType.m_name)
                    ?.split("\ufffc")
                    ?.forEach {
                        if (it.isNotEmpty()) {
                            // Only the optionId is kept from each stored option.
                            optionIds.add(ScannerOption(JSONObject(it)).optionId)
                        }
                    }
            // Storing null instead of an empty list means the next call checks storage again.
            selectedOptionIds = optionIds.ifEmpty { null } // null if size is zero
        }
    }

    /**
     * Wrapper method over BaseActivity, called from attachActivity()
     */
    open fun onActivityAttached(activity: BaseActivity<*>) {}

    override fun onStop() {
        if (requestId != null) {
            Control.getInstance().forwardToDispatcher(requestId)
            requestId = null
        }
    }

    /**
     * Each start sends a new request and overwrites any previous id.
     */
    override fun onStart() {
        // keep the request id for onStop()
        requestId = Control.getInstance().sendMessageWithCallback(scannerType.m_filtersFixId, FiltersLoader())
    }

    /**
     * Receives the filters requested in onStart()
     */
    private inner class FiltersLoader : FiltersParser.FiltersListener {
        override fun onFilters(filterJsonArray: JSONArray) {
            // Forward result to the activity on which we're running
            val filters = parseFilters(filterJsonArray)
            // Parsing runs in the callback itself; only delivery goes through runOnActivity.
            runOnActivity { onFiltersReceived(filters) }
        }

        override fun onError(errorMsg: String?) {
            runOnActivity { onFiltersFailure(errorMsg) }
        }

        fun parseFilters(array: JSONArray): Array<ScannerFilter> {
            // Invalid entries become null and are logged. For example, with 3 entries where the
            // second throws, 2 filters are returned. The ScannerFilter constructor also throws
            // when a filter has no usable options, so such a filter is dropped here too.
            var problemFound = false
            val filters = Array(array.length()) {
                try {
                    val fJSON = array.getJSONObject(it)
                    return@Array ScannerFilter(fJSON)
                } catch (e: JSONException) {
                    logger().err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
                    problemFound = true
                }
                return@Array null
            }
            return if (problemFound)
                filters.filterNotNull().toTypedArray()
            else
                filters as Array<ScannerFilter>
        }

    }

    private fun onFiltersFailure(errorMessage: String?) {
        logger().err("onFiltersReceivedFailure(reason = $errorMessage)")
        failed = true
        // Pushes null filters while failed is true.
        pushFilters(null)
    }

    /**
     * Built only from JSON or from a Parcel, because the primary constructor is private.
     */
    class ScannerFilter private constructor(
            val name: String,
            val faqTag: String?,
            val multiple: Boolean,
            val options: Array<ScannerOption>
    ): Parcelable {


        /**
         * getString throws when "name" or "options" is missing. An empty faq_tag becomes null, and
         * a missing "multiple" reads as false. Options that fail to parse are dropped in the same
         * way parseFilters drops filters.
         */
        @Throws(JSONException::class)
        constructor(jsonData: JSONObject) :
                this(
                        jsonData.getString("name"),
                        jsonData.optString("faq_tag")?.ifEmpty { null },
                        jsonData.optBoolean("multiple"),
                        kotlin.run {
                            val jArray = jsonData.getJSONArray("options")
                            var problemFound = false
                            val options = Array(jArray.length()) {
                                try {
                                    val oJSON = jArray.getJSONObject(it)
                                    return@Array ScannerOption(oJSON)
                                } catch (e: JSONException) {
                                    problemFound = true
                                }
                                return@Array null
                            }
                            if (problemFound)
                                options.filterNotNull().toTypedArray()
                            else
                                options as Array<ScannerOption>
                        }
                ) {
            // Checked after invalid options are dropped, so a filter whose options all failed is
            // also rejected.
            if (options.isEmpty())
                throw JSONException("Filter with empty Option array is invalid.")
        }
        /**
         * Reads fields in the order writeToParcel writes them; only faqTag may be null.
         */
        constructor(parcel: Parcel) : this (
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt() != 0 ,
            parcel.createTypedArray(ScannerOption)!!
            ) {
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(faqTag)
            // The boolean is written as 1 or 0, and the Parcel constructor reads any non-zero
            // value as true.
            parcel.writeInt(if (multiple) 1 else 0)
            parcel.writeTypedArray(options, flags)
        }

        /**
         * Named CREATOR because Parcelable looks up the creator by that name.
         */
        companion object CREATOR : Parcelable.Creator<ScannerFilter> {
            override fun createFromParcel(parcel: Parcel): ScannerFilter {
                return ScannerFilter(parcel)
            }

            override fun newArray(size: Int): Array<ScannerFilter?> {
                return arrayOfNulls(size)
            }
        }


    }

    class ScannerOption: Parcelable {
        val optionId: String
        val name: String
        val fullName: String

        @Throws(JSONException::class)
        constructor(jsonData: JSONObject) {
            optionId = jsonData.getString("id")
            name = jsonData.getString("name")
            // Falls back to name when "full_name" is absent.
            fullName = jsonData.optString("full_name", name)
        }

        constructor(parcel: Parcel) {
            optionId = parcel.readString()!!
            name = parcel.readString()!!
            fullName = parcel.readString()!!
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the same keys the JSON constructor reads, so the result can be parsed back into
         * an equal option.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("id", optionId)
            json.put("name", name)
            json.put("full_name", fullName)
            return json
        }

        /**
         * Write order must match the Parcel constructor's read order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(optionId)
            dest.writeString(name)
            dest.writeString(fullName)
        }

        companion object CREATOR : Parcelable.Creator<ScannerOption> {
            override fun createFromParcel(parcel: Parcel): ScannerOption {
                return ScannerOption(parcel)
            }

            override fun newArray(size: Int): Array<ScannerOption?> {
                return arrayOfNulls(size)
            }
        }
    }



}
