/*
 * Shows a scanner's instruments for one scanner type and a set of options, listed as removable
 * chips above the results. Options move from the fragment arguments into a SparseArray keyed by
 * chip id, and the subscription gets their ids whenever the map is rebuilt. Chip removals and
 * filter reconciliation also save the options to UserPersistentStorage and write them back to the
 * arguments. The subscription calls onFiltersLoaded to reconcile stored options with the loaded
 * filters, and setInstruments to deliver results or a failure. These pick the ViewFlipper child
 * and, when the symbols change, replace a child quotes fragment.
 */
package sab.gt.impact.search.scanner

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper

import androidx.core.util.valueIterator
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar

import control.AllowedFeatures

import app.contract.state.ContractSelectedParcelable

import app.contract2.ContractDescriptor

import org.json.JSONObject

import app.watchlist.QuotePersistentItem

import app.activity.base.BaseFragment
import app.activity.base.FragmentDelegate
import app.activity.quotes.QuotesSearchSubscription
import app.activity.quotes.SimpleQuotesFragment
import sab.gt.activity.scanners.ScannerInstrumentQuotesFragment
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.impact.quotes.ImpactQuotesUtils
import sab.gt.impact.search.scanner.ScannerFiltersSubscription.ScannerFilter
import sab.gt.impact.search.scanner.ScannerFiltersSubscription.ScannerOption
import app.shared.activity.base.BaseSubscription
import app.shared.persistent.UserPersistentStorage

import text.CoreUtils

import utils.MessageUtils

/**
 * Fragment that displays Results of scanner
 */
class ScannerInstrumentsFragment : BaseFragment<ScannerSubscription>() {

    /**
     * Options keyed by OptionItem.viewId, the same value setChips gives each chip as its id, so a
     * clicked chip's id finds its option. Iteration follows SparseArray's ascending key order.
     */
    private val m_optionMap = SparseArray<ScannerFilterAdapter.OptionItem>()
    /**
     * Child quotes fragment currently shown. After recreation it is recovered by QUOTES_TAG, and
     * dialog calls are forwarded to it.
     */
    private var m_quotesFragment: SimpleQuotesFragment<*>? = null
    /**
     * Must be set in onCreateGuarded before the subscription is created, because
     * createSubscription reads it.
     */
    private lateinit var m_type: ScannerType
    /**
     * Passed to the quotes fragment as the redirect flag; in internal builds it also selects the
     * layout id.
     */
    private var m_forResult = false

    /**
     * View references are held only between onCreateViewGuarded and onDestroyViewGuarded and are
     * null otherwise, so every use checks them first.
     */
    private var m_contentVF: ViewFlipper? = null
    private var m_noResultVM: NoResultPresenter? = null
    private var m_optionCG: ChipGroup? = null

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): ScannerSubscription {
        // Starts with the ids of the current option map, which may still be empty because
        // initOptionMap runs in onResumeGuarded.
        val result = ScannerSubscription(key, m_type)
        // init option list for subscription here
        result.setInstrumentIds(m_otpionDataIdArray)
        return result
    }


    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        val args = arguments ?: Bundle()

        // initType must run before getOrCreateSubscription, since createSubscription uses m_type.
        initType(args)
        m_forResult = args.getBoolean(RESULT_KEY)

        val subscription = getOrCreateSubscription()
        // After recreation the child fragment manager restores the quotes fragment, so only the
        // reference is looked up. Filters are requested only on a fresh start.
        if (savedInstanceState != null) {
            m_quotesFragment =
                    childFragmentManager
                        .findFragmentByTag(QUOTES_TAG) as SimpleQuotesFragment<*>?
        } else {
            // request the filter list
            subscription.requestFilters()
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val result = inflater.inflate(R.layout.scanner_instruments_fragment, container, false)
        m_optionCG = result.findViewById(R.id.optionChipGroup)
        val contentVF = result.findViewById<ViewFlipper>(R.id.contentViewFlipper)
        val noResultVM =
            NoResultPresenter(
                contentVF.findViewById(R.id.noResultPanel),
                R.id.no_result_message, R.id.no_result_details, R.id.no_result_image
            )

        m_contentVF = contentVF
        m_noResultVM = noResultVM

        return result
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Clears the held subscription field before initOptionMap rebuilds the options and pushes
        // their ids through getOrCreateSubscription.
        subscription = null

        val args = arguments ?: Bundle()
        // The arguments hold the latest option list, because chip clicks and onFiltersLoaded write
        // it back there.
        initOptionMap(args)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // With no value and no failure, the flipper starts on child 1 until results arrive.
        updateViewFlipper(null, null)

        // show add-to-watchlist results as snackbars
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onDestroyViewGuarded() {
        // Unregisters what onViewCreatedGuarded registered, then drops the view references so
        // later callbacks skip view updates.
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))

        m_noResultVM = null
        m_contentVF = null
        m_optionCG = null
        super.onDestroyViewGuarded()
    }

    override fun createFragmentLogic(): FragmentDelegate = object : FragmentDelegate(this) {
        override fun shouldDetachSubscription(): Boolean {
            return true
        }
    }

    /**
     * Dialogs belong to the child quotes fragment. With none shown, no dialog is created and
     * onPrepareDialog reports false.
     */
    override fun onCreateDialog(id: Int, bundle: Bundle?, activity: Activity): Dialog? {
        return m_quotesFragment
            ?.onCreateDialog(id, bundle, activity)
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, bundle: Bundle?): Boolean {
        return m_quotesFragment
            ?.onPrepareDialog(id, dialog, bundle) ?: false
    }

    /**
     * A chip click removes the chip and its option and sends the remaining ids to the
     * subscription. It then saves the remaining options to persistent storage and writes them to
     * the arguments, so onResume and a later restart rebuild the same reduced set.
     */
    private val m_optionCLickListener = View.OnClickListener { view ->
        val chipGroup = m_optionCG
        if (chipGroup != null) {
            chipGroup.removeView(view)
        } else {
            MessageUtils.logError(
                "An Option Chip is clicked at ScannerInstruments screen, " +
                        "but ChipGroup of Options is null. This should not happen."
            )
        }
        // The chip id is the map key set in setChips. If the id is not found, the subscription is
        // not updated, but storage and arguments are still rewritten from the map.
        val index = m_optionMap.indexOfKey(view.id)
        if (index >= 0) {
            m_optionMap.removeAt(index)
            subscription?.setInstrumentIds(m_otpionDataIdArray)
        } else {
            MessageUtils.logError(
                "An Option Chip is clicked at ScannerInstruments screen, " +
                        "but it hasn't been found in underlying Option map. Click event is skipped. " +
                        "This should not happen."
            )
        }

        UserPersistentStorage.getInstance()?.run {
            val optionBuilder = StringBuilder()
            for (item in m_optionMap.valueIterator()) {
                optionBuilder.append(item.option.toJson().toString())
                optionBuilder.append("\ufffc")
            }
            setScannerFilters(m_type.m_name, optionBuilder.toString())
        }

        val bundle = arguments
        bundle?.putParcelableArrayList(OPTIONS_KEY, m_optionDataList)
    }

    /**
     * Options in map order, the form kept under OPTIONS_KEY in the arguments.
     */
    private val m_optionDataList: ArrayList<ScannerOption>
        get() {
            val result = ArrayList<ScannerOption>(m_optionMap.size())
            for (index in 0 until m_optionMap.size()) {
                result.add(m_optionMap.valueAt(index).option)
            }
            return result
        }

    /**
     * Option ids in map order, the form the subscription takes; with no options the array is
     * empty.
     */
    private val m_otpionDataIdArray: Array<String>
        get(){
            val result = Array<String>(m_optionMap.size()){""}
            for (index in 0 until m_optionMap.size()) {
                result[index] = m_optionMap.valueAt(index).optionId
            }
            return result
        }

    // should be triggered by subscription when Options list is loaded
    fun onFiltersLoaded(filters: Array<ScannerFilter>) {
        // linear search is used; the number of options is small
        val filteredOptions = ArrayList<ScannerOption>()
        // Becomes true when a stored option is found in the loaded filters with a different name
        // or fullName.
        var detected = false
        for (filter in filters) {
            for (option in filter.options) {
                val checkedOptionId = option.optionId
                // Each id match adds the loaded option, so the list carries the loaded names. An
                // id matched in more than one filter is added more than once.
                for (item in m_optionMap.valueIterator()) {
                    val optionItem = item.option
                    if (CoreUtils.stringsEqual(checkedOptionId, optionItem.optionId)) {
                        detected =
                                detected or CoreUtils.stringsNotEqual(optionItem.name, option.name) or
                                        CoreUtils.stringsNotEqual(optionItem.fullName, option.fullName)
                        filteredOptions.add(option)
                    }
                }
            }
        }
        // options that are missing from the loaded filters make the filtered list
        // shorter than the option map
        val absence = (m_optionMap.size() != filteredOptions.size)

        // Example: stored A and B, and the loaded filters hold A with a new name and no B. Both
        // detected and absence are true, so storage and arguments are rewritten with the loaded A
        // alone, the map and chips are rebuilt from it, and the subscription is refreshed.
        if (detected or absence) {
            UserPersistentStorage.getInstance()?.run {
                val optionBuilder = StringBuilder()
                for (option in filteredOptions) {
                    optionBuilder.append(option.toJson().toString())
                    optionBuilder.append("\ufffc")
                }
                setScannerFilters(m_type.m_name, optionBuilder.toString())
            }
            val args = arguments

            // Writing back to the arguments keeps the reconciled list for later onResume calls.
            // initOptionMap then rebuilds the map, the subscription ids and the chips from it.
            args?.putParcelableArrayList(OPTIONS_KEY, filteredOptions)

            val bundle = arguments ?: Bundle()
            initOptionMap(bundle)
        }

        if (absence) {
            // refresh subscription if I have an Id that is not presented in list of returned filters
            subscription?.refresh()
        }

    }

    private fun initOptionMap(bundle: Bundle) {
        // The map is rebuilt from scratch each time so it mirrors the bundle exactly; a missing
        // list leaves it empty.
        m_optionMap.clear()

        val options = bundle.getParcelableArrayList<ScannerOption>(OPTIONS_KEY)
        if (options != null) {
            for (option in options) {
                val itemTag = ScannerFilterAdapter.OptionItem(option)
                m_optionMap.put(itemTag.viewId, itemTag)
            }
        } else {
            MessageUtils.logError(
                "No Options list is provided in ScannerResultsFragment's argument. " +
                        "That is wrong. It must have a value. Fall back to empty list."
            )
        }

        // Subscription ids are updated before the chips, so both reflect the same map.
        getOrCreateSubscription().setInstrumentIds(m_otpionDataIdArray)

        val chipGroup = m_optionCG

        if (chipGroup != null) {
            val optionCount = m_optionMap.size()

            val childCount = chipGroup.childCount

            // surplus chips when positive, missing chips when negative
            var numChips = childCount - optionCount

            val inflater = layoutInflater

            // Example: 3 options and 5 chips give 2, which removes the last two children. 3
            // options and 1 chip give -2, which inflates two chips attached to the group.
            if (numChips > 0) {
                chipGroup.removeViews(optionCount, numChips)
            } else if (numChips < 0) {
                while (numChips < 0) {
                    numChips += 1
                    inflater.inflate(R.layout.scanner_instruments_option, chipGroup, true)
                }
            }

            // Existing chips are reused and relabelled in place rather than recreated.
            setChips(chipGroup)
        }
    }

    private fun setChips(
        chipGroup: ChipGroup
    ) {
        // Relies on initOptionMap having matched the child count to the map size and on every
        // child being a Chip. Each chip gets the item's viewId so the click listener can find its
        // option.
        for (index in 0 until m_optionMap.size()) {
            val item = m_optionMap.valueAt(index)
            val chip = chipGroup.getChildAt(index) as Chip
            chip.setOnClickListener(m_optionCLickListener)
            chip.id = item.viewId
            chip.text = item.fullName
        }
    }

    private fun initType(bundle: Bundle) {
        // createFragmentBundle stores the type as an ordinal, so ScannerType's declaration order
        // must stay the same between writing and reading. A value of -1 means the type is missing.
        val typeInt = bundle.getInt(TYPE_KEY, -1)
        m_type =
            if (typeInt != -1) ScannerType.values()[typeInt]
            else {
                MessageUtils.logError(
                    "No Type is provided in ScannerResultsFragment's arguments. " +
                        "That is wrong. It must have this value. Fall back to Type.STOCKS."
                )
                ScannerType.STOCKS
            }
    }

    fun setInstruments(
        value: Array<ScannerSubscription.Instrument>?,
        failure: ScannerSubscription.LoadFailure?
    ) {
        // A failure shows the no-result panel with the reason and removes the quotes fragment
        // without adding a new one.
        if (failure != null) {
            updateViewFlipper(null, failure)
            updateContractsFragment(null, failure)
        } else {
            // The contracts currently shown are read back from the quotes fragment's arguments,
            // where addQuoteListFragment stored them.
            val existingContractArray =
                try {
                    val args = m_quotesFragment?.arguments
                    args?.getParcelableArray("sab.gt.quotes.contracts") as Array<ContractSelectedParcelable>?
                } catch (castEx: ClassCastException) {
                    // the stored array may be a plain Parcelable array
                    val args =
                        m_quotesFragment?.arguments
                            ?.getParcelableArray("sab.gt.quotes.contracts")
                    ContractSelectedParcelable.CREATOR.newArray(args!!.size)
                        .apply { System.arraycopy(args, 0, this, 0, size) }
                }
            val newContractArray = createContracts(value)
            updateViewFlipper(newContractArray, failure)

            // The quotes fragment is replaced only when the symbol list changes, so repeated
            // identical results keep the existing fragment. The flipper is updated either way.
            if (!contractsEquals(existingContractArray, newContractArray)) {
                updateContractsFragment(newContractArray, failure)
            }
        }
    }

    /**
     * Two arrays match when they are the same reference, or when they have equal length and equal
     * symbols at each index. Order matters, and a single null gives false.
     */
    private fun contractsEquals(
        c1: Array<ContractSelectedParcelable>?,
        c2: Array<ContractSelectedParcelable>?
    ): Boolean {
        if (c1 === c2) {
            return true
        } else if (c1 == null || c2 == null) {
            return false
        }

        val size = c1.size
        if (c2.size != size) {
            return false
        } else {
            for (index in 0 until size) {
                if (c1[index].symbol != c2[index].symbol) return false
            }
            return true
        }
    }

    private fun updateViewFlipper(
        value: Array<ContractSelectedParcelable>?,
        failure: ScannerSubscription.LoadFailure?
    ) {
        // Flipper children: 0 is the no-result panel, 1 is shown while there is no value yet, and
        // 2 holds the quotes list. A failure shows its reason as the details with no title.
        if (failure != null) {
            val contentVF = m_contentVF
            contentVF?.displayedChild = 0

            val noResultVM = m_noResultVM
            noResultVM?.run {
                setTitleAndDetails(null, failure.reason)
                setImageFromAttribute(R.attr.no_results)
            }
        } else {
            if (value == null) {
                val contentVF = m_contentVF
                contentVF?.displayedChild = 1
            } else if (value.isEmpty()) {
                val contentVF = m_contentVF
                contentVF?.displayedChild = 0

                val noResultVM = m_noResultVM
                noResultVM?.run {
                    setTitleAndDetails(
                        getString(R.string.SCANNER_RESULT_IS_EMPTY),
                        getString(R.string.SEARCH_SCANNER_EMPTY_RESULT_CONTENT)
                    )
                    setImageFromAttribute(R.attr.no_results)
                }
            } else {
                val contentVF = m_contentVF
                contentVF?.displayedChild = 2
            }
        }
    }

    private fun addQuoteListFragment(contracts: Array<ContractSelectedParcelable>) {
        // Both branches add the child under QUOTES_TAG so onCreateGuarded can recover it. They
        // differ in fragment class, layout id, logo flag and header flag.
        if (AllowedFeatures.isInternalBuild()) {
            val quotesFragment = ImpactQuotesPredefinedFragment()
            val quotesFragmentArguments = Bundle()
            quotesFragmentArguments.putParcelableArray(
                "sab.gt.quotes.contracts",
                contracts
            )

            quotesFragmentArguments.putString(
                "sab.gt.layout_id", (
                        if (m_forResult) "IMPACT_SCANNER_INSTRUMENTS_NO_ADD"
                        else "IMPACT_LIST_QUOTES"))

            quotesFragmentArguments.putString("sab.gt.quotes.pageName", "ScannerInstrumentList")
            quotesFragmentArguments.putBoolean("sab.gt.show_logos", true)
            quotesFragmentArguments.putBoolean("sab.gt.quotes.KEEP_ACTIVITY", true)
            quotesFragmentArguments.putBoolean("sab.gt.selectcontract.redirect", m_forResult)

            quotesFragment.arguments = quotesFragmentArguments
            childFragmentManager
                .beginTransaction()
                .add(R.id.quotesFragmentContainer, quotesFragment, QUOTES_TAG)
                .commit()

            m_quotesFragment = quotesFragment
        } else {
            val quotesFragment = ScannerInstrumentQuotesFragment()
            val quotesFragmentArguments = Bundle()
            quotesFragmentArguments.putParcelableArray(
                "sab.gt.quotes.contracts",
                contracts
            )

            quotesFragmentArguments.putString("sab.gt.layout_id", "SCANNER_INSTRUMENTS")

            quotesFragmentArguments.putString("sab.gt.quotes.pageName", "ScannerInstrumentList")
            quotesFragmentArguments.putBoolean("sab.gt.show_logos", false)
            quotesFragmentArguments.putBoolean("sab.gt.quoes.showHeader", true)
            quotesFragmentArguments.putBoolean("sab.gt.quotes.KEEP_ACTIVITY", true)
            quotesFragmentArguments.putBoolean("sab.gt.selectcontract.redirect", m_forResult)

            quotesFragment.arguments = quotesFragmentArguments
            childFragmentManager
                .beginTransaction()
                .add(R.id.quotesFragmentContainer, quotesFragment, QUOTES_TAG)
                .commit()

            m_quotesFragment = quotesFragment
        }
    }

    /**
     * Each instrument becomes a contract built from its conId alone. Null input gives null, which
     * updateViewFlipper treats as no result yet.
     */
    private fun createContracts(instruments: Array<ScannerSubscription.Instrument>?): Array<ContractSelectedParcelable>? {
        return if (instruments != null) {
            Array(instruments.size) { index ->
                val instrument = instruments[index]
                val contractDescriptor =
                    ContractDescriptor(instrument.conId, null)

                val persistentQuote =
                    QuotePersistentItem(contractDescriptor)
                ContractSelectedParcelable(persistentQuote)
            }
        } else null
    }

    private fun updateContractsFragment(
        value: Array<ContractSelectedParcelable>?,
        failure: ScannerSubscription.LoadFailure?
    ) {
        // When the Activity is finishing, no fragment transaction is attempted and the current
        // quotes fragment stays.
        if (requireActivity().isFinishing) {
            MessageUtils.logError(
                "${ScannerInstrumentsFragment::class.java.simpleName
                }.updateContractsFragment(...) is called while Activity is finishing. " +
                        "This should not happen."
            )
            return
        }
        // The old quotes fragment is always removed first, and a new one is added only for a
        // non-null value without a failure.
        removeQuotesFragmentIfPossible()
        if (failure != null || value == null) {
            return
        } else {
            addQuoteListFragment(value)
        }
    }

    private fun removeQuotesFragmentIfPossible() {
        val quotesFragment = m_quotesFragment
        if (quotesFragment != null) {
            // commit() schedules the removal asynchronously, while the reference is cleared right
            // away.
            childFragmentManager.beginTransaction().remove(quotesFragment).commit()
        }
        m_quotesFragment = null
    }

    private fun makeSnackbar(msg: String) {
        // A snackbar is shown only while the fragment has a view.
        val view = view
        view?.let { vImportant ->
            Snackbar.make(vImportant, msg, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Receives add-to-watchlist results and shows each message as a snackbar. It is registered
     * with LocalBroadcastManager for as long as the view exists.
     */
    private val m_broadcastReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
            override fun onWatchlistMessage(msg: String) {
                makeSnackbar(msg)
            }
        }

    companion object {

        private const val OPTIONS_KEY = "options"
        private const val TYPE_KEY = "type"
        private const val RESULT_KEY = "result"

        private const val QUOTES_TAG = "quotes"

        @JvmStatic
        public fun createFragmentBundle(type: ScannerType,
                                           options: ArrayList<ScannerOption>,
                                           forResult: Boolean
        ): Bundle =
            Bundle().also {
                it.putInt(TYPE_KEY, type.ordinal)
                it.putParcelableArrayList(OPTIONS_KEY, options)
                it.putBoolean(RESULT_KEY, forResult)
            }

        // Replaces the id of the first stored stock option with a broken id
        @JvmStatic
        public fun breakStockScannerConfig(): Boolean {
            // Stays false unless the first segment of the stored string is a non-empty option
            // whose id was replaced.
            var result = false
            UserPersistentStorage.getInstance()?.run {
                val filters = ArrayList<ScannerOption>()
                val optionArray =
                    getScannerFilters(ScannerType.STOCKS.m_name)!!
                        .split("\ufffc")
                for ((index, optionText) in optionArray.withIndex()) {
                    val option = if (optionText.isNotEmpty()) {
                        val jsonObject = JSONObject(optionText)
                        if (index == 0) {
                            jsonObject.put("id", "BROKEN_ID")
                            result = true
                        }
                        ScannerOption(jsonObject);
                    } else {
                        continue
                    }
                    filters.add(option)
                }
                // Re-serialises the options in the same separator-terminated format that the chip
                // click and onFiltersLoaded write.
                val optionBuilder = StringBuilder()
                for (option in filters) {
                    optionBuilder.append(option.toJson().toString())
                    optionBuilder.append("\ufffc")
                }
                setScannerFilters(ScannerType.STOCKS.m_name, optionBuilder.toString())
            }
            return result
        }
    }
}
