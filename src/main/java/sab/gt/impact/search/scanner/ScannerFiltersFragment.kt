/*
 * Shows the filter options of one scanner type, lets the user pick some, saves them and opens
 * ScannerInstrumentsActivity. The type comes from the fragment arguments and is read in onAttach,
 * so the subscription and its key can use it. The subscription delivers filters through
 * setFilters, which refills the adapter and switches a ViewFlipper between error, loading and
 * content pages. The action button stores the chosen options in UserPersistentStorage and starts
 * the instruments activity. When that activity is started for a result, the chosen instrument
 * comes back through onActivityResult to the host activity.
 */
package sab.gt.impact.search.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import app.shared.activity.base.BaseSubscription
import app.shared.persistent.UserPersistentStorage
import app.shared.util.RequestCodes
import control.AllowedFeatures
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import utils.MessageUtils

class ScannerFiltersFragment: BaseFragment<ScannerFiltersSubscription>(), ConfigMenuProvider
{
    companion object
    {
        private const val IN_DEDICATED_ACTIVITY_KEY = "in_dedicated_activity"
        private const val RESULT_KEY = "result"
        private const val TYPE_KEY = "type"

        // The type is stored by ordinal, so ScannerType's order must match between creating the
        // fragment and reading it in onAttach.
        @JvmStatic
        fun createFragment(type: ScannerType, forResult: Boolean, inDedicatedActivity: Boolean): ScannerFiltersFragment
        {
            val frag = ScannerFiltersFragment()
            val args = Bundle()
            args.putInt(TYPE_KEY, type.ordinal)
            args.putBoolean(RESULT_KEY, forResult)
            args.putBoolean(IN_DEDICATED_ACTIVITY_KEY, inDedicatedActivity)
            frag.arguments = args
            return frag
        }
    }

    // Assigned in onAttach; reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var m_type: ScannerType
    private var m_forResult = false
    private var m_inDedicatedActivity = false
    private val m_filterAdapter = ScannerFilterAdapter()
    // Null until the subscription delivers filters; while it is null and there is no error, the
    // loading page shows.
    private var m_filters: Array<ScannerFiltersSubscription.ScannerFilter>? = null

    private var m_isError = false

    private var m_contentVF: ViewFlipper? = null
    private var m_filterRV: RecyclerView? = null
    private var m_actionBtn: Button? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ScannerFiltersSubscription = ScannerFiltersSubscription(key, m_type)

    private fun filtersToStr(): String
    {
        val options = m_filterAdapter.selectedOptions
        val sb = StringBuilder()
        for(o in options)
        {
            sb.append(o.toJson().toString())
            sb.append("\ufffc")
        }
        return sb.toString()
    }

    // Does nothing when UserPersistentStorage has no instance; otherwise it saves under
    // m_type.m_name before building the intent.
    private fun onActionClicked()
    {
        val customization = UserPersistentStorage.getInstance()
        if(customization != null)
        {
            MessageUtils.logDebug("${ScannerFiltersFragment::class.java.simpleName}.onActionClicked() - selectedOptions: ${m_filterAdapter.selectedOptions}")
            customization.setScannerFilters(m_type.m_name, filtersToStr())
            val ctx = requireContext()
            // The last argument is true on every build that is not an internal one.
            val intent = ScannerInstrumentsActivity.buildStartIntentWithSaved(ctx, m_type, m_forResult, !AllowedFeatures.isInternalBuild())
            if(m_forResult)
                startActivityForResult(intent, RequestCodes.REQUEST_SCANNER_INSTRUMENT)
            else
                startActivity(intent)
            // In a dedicated activity the host is finished right after the start call.
            if(m_inDedicatedActivity)
                activity?.finish()
        }
    }

    // Child 0 is error, 1 is loading and 2 is content; an error wins even when filters are held,
    // and the button is enabled only on the content page.
    private fun updateContentViewFlipper()
    {
        if(m_isError)
        {
            m_contentVF?.displayedChild = 0
            m_actionBtn?.isEnabled = false
        }
        else if(m_filters == null)
        {
            m_contentVF?.displayedChild = 1
            m_actionBtn?.isEnabled = false
        }
        else
        {
            m_contentVF?.displayedChild = 2
            m_actionBtn?.isEnabled = true
        }
    }

    override fun configItemsPresent() = allowFeedback()

    // Appends the type's m_filtersFixId to the class name, so each scanner type gets its own
    // subscription key; it needs m_type to be set already.
    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, value: Int): BaseSubscription.SubscriptionKey = super.createSubscriptionKeyImpl("$className-" + m_type.m_filtersFixId, key, value)

    fun getSelectedOptionIds(): List<String> = m_filterAdapter.selectedNames

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        when(requestCode)
        {
            RequestCodes.REQUEST_SCANNER_INSTRUMENT ->
            {
                // A null intent or a result that parses to null is only logged.
                val selectedInstrument = if(data != null) ScannerInstrumentsActivity.parseResult(data) else null
                if(selectedInstrument != null)
                {
                    val host = activity
                    // The selection reaches the caller only when the host activity is a
                    // QueryContractActivity2.
                    if(host is ImpactQuotesPredefinedFragment.QueryContractActivity2)
                        host.exitActivity(selectedInstrument)
                    else
                        MessageUtils.logError("Activity result arrived, but host Activity doesn't implement IQueryContractActivity.")
                }
                else
                    MessageUtils.logError("Activity result arrived for REQUEST_SCANNER_INSTRUMENT without selected Instrument. This should not happen.")
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(context: Context)
    {
        // -1 covers both missing arguments and a missing type entry, and either case falls back to
        // STOCKS.
        val typeIndex = arguments?.getInt(TYPE_KEY, -1) ?: -1
        m_type = if(typeIndex == -1)
        {
            MessageUtils.logError("No Type is provided in ScannerFiltersFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            ScannerType.STOCKS
        }
        else ScannerType.values()[typeIndex]
        // m_type is set before super.onAttach, so the overrides that read it have a value
        // whichever base step calls them.
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?)
    {
        getOrCreateSubscription()
        // getBoolean defaults to false when the key is missing; the elvis applies only when
        // arguments are null.
        m_forResult = arguments?.getBoolean(RESULT_KEY) ?: m_forResult
        m_inDedicatedActivity = arguments?.getBoolean(IN_DEDICATED_ACTIVITY_KEY) ?: false
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.scanner_filters_fragment, container, false)

        m_contentVF = view.findViewById(R.id.contentViewFlipper)

        val filterRV = view.findViewById<RecyclerView>(R.id.filterRecyclerView)
        // The adapter is a field, so the filters and selections it holds outlive view recreation.
        filterRV.adapter = m_filterAdapter
        m_filterRV = filterRV

        val actionBtn = view.findViewById<Button>(R.id.searchButton)
        actionBtn.setText(m_type.m_actionStringId)
        actionBtn.setOnClickListener { onActionClicked() }
        m_actionBtn = actionBtn

        // setFilters may have run before this view existed, so the page is set from the state
        // already held.
        updateContentViewFlipper()
        return view
    }

    // Drops the view references; the safe calls in updateContentViewFlipper keep setFilters
    // harmless while there is no view.
    override fun onDestroyViewGuarded()
    {
        super.onDestroyViewGuarded()
        m_contentVF = null
        m_filterRV = null
        m_actionBtn = null
    }

    fun setFilters(filters: Array<ScannerFiltersSubscription.ScannerFilter>?, selectedOptions: List<String>?, isError: Boolean)
    {
        // Arrays compare by reference, so a new array with equal contents still refreshes, while
        // the same array with only selectedOptions changed does not.
        if(m_filters != filters || m_isError != isError)
        {
            m_filters = filters
            // Null filters reach the adapter as an empty array.
            m_filterAdapter.setFilters(filters ?: emptyArray(), selectedOptions)
            m_isError = isError
            updateContentViewFlipper()
        }
    }
}
