/*
 * Drives a contract-list screen. A subclass supplies the layout and the loading logic. The
 * fragment builds an IndustrySearchSubscription from its arguments, binds a recent-searches
 * header, a loading spinner and a no-results panel, and asks the subclass to load contracts on
 * every resume. The result callbacks either pass a non-empty list to displayContractListFragment,
 * which hosts a child list in contract_list_fragment_frame, or switch the no-results panel to a
 * suitable message. The view fields are lateinit and are set in onViewCreatedGuarded, so every
 * callback that touches them must run after the view exists.
 */
package app.trade.activity.selectcontract

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import app.config.AppServices
import com.google.android.material.snackbar.Snackbar
import control.Record
import java.util.ArrayList
import org.json.JSONException
import app.activity.base.BaseFragment
import app.activity.base.FragmentDelegate
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import app.impact.search.IndustryAdapter
import app.impact.search.IndustrySearchSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import utils.MessageUtils
import app.compat.AndroidResources

abstract class BaseQuoteListContainerFragment: BaseFragment<IndustrySearchSubscription>(),
                                               ImpactQuotesPredefinedFragment.FragmentListener {

    lateinit var m_recentHeader: TextView
    lateinit var m_listLoading: View
    lateinit var m_noResults: View
    lateinit var m_noResultsText: TextView
    lateinit var m_noResultsMessage: TextView

    /**
     * Stays magenta until onAttachGuarded swaps in the theme's colorAccent, which tints the
     * clickable part of the preference-not-set message.
     */
    private         var m_accentColor: Int              = Color.MAGENTA

    abstract fun allowIndustryFilter(): Boolean

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        getOrCreateSubscription()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): IndustrySearchSubscription? {
        // Null when there are no arguments or the key is absent, and it is passed through to the
        // subscription unchanged.
        val secType    = arguments?.getString("sab.gt.selectcontract.required_derivative_sec_type")
        return IndustrySearchSubscription(key, allowIndustryFilter(), secType)
    }

    override fun createFragmentLogic(): FragmentDelegate? {
        return object : FragmentDelegate(this) {
            override fun shouldDetachSubscription(): Boolean = true
        }
    }

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        m_accentColor = BaseUIUtil.getThemeColor(context, R.attr.colorAccent)
    }

    @LayoutRes
    abstract fun layoutRes(): Int

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutRes(), container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        m_recentHeader = view.findViewById(R.id.recent_header)
        m_listLoading  = view.findViewById(R.id.list_loading)
        m_noResults    = view.findViewById(R.id.no_results)
        // These two ids are looked up inside the no-results panel, not the whole view, so the
        // layout must nest them there.
        m_noResultsText    = m_noResults.findViewById(R.id.no_result_message)
        m_noResultsMessage = m_noResults.findViewById(R.id.no_result_details)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Loading runs on every resume, so returning from the settings screen reloads the list.
        // requireView throws if the view is gone.
        loadContracts(requireView())
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, data)
        if (requestCode == RequestCodes.IMPACT_LENS_SETTINGS) {
            // The subscription is marked pending whatever the resultCode, so any visit to the lens
            // settings counts.
            getSubscription()?.setPending(true)
        }
    }

    abstract fun loadContracts(view : View)
    abstract override fun onQuoteSelected(record: Record)

    abstract override fun onAllQuotesInvalidated()
    abstract override fun loadMore(query: String?, listener: ImpactQuotesPredefinedFragment.RecordsLoadListener)

    abstract fun displayContractListFragment(contracts: List<Record?>, recents: Boolean)

    fun hasListChildFragment(): Boolean {
        // Checking host first keeps childFragmentManager from being read while the fragment is
        // detached, where it would throw.
        return host != null && childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame) != null
    }

    fun showRecents() {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.IMPACT_RECENTLY_SEARCHED)
    }

    /**
     * Only the header, panel and spinner change here; a child list already shown in the frame
     * stays in place.
     */
    open fun showLoading( disclaimerData: IndustryAdapter.Industry ) {
        m_recentHeader.visibility = View.GONE
        m_noResults.visibility    = View.GONE
        m_listLoading.visibility  = View.VISIBLE
    }

    fun popularImpactCompaniesReceived( contracts: List<Record>, message: String?) {
        // Nothing happens unless message is null. An empty list shows the no-results panel with
        // blank, non-clickable details; a non-empty list goes to the subclass.
        if (null == message) {
            if (contracts.isEmpty()) {
                m_noResults.visibility = View.VISIBLE
                m_listLoading.visibility = View.GONE
                m_noResultsMessage.text = ""
                m_noResultsMessage.setOnClickListener(null)
            } else {
                displayContractListFragment(contracts, false)
            }
        }
    }

    fun popularImpactCompaniesError( message: String?) {
        // The error is handled only when message is null, the same gate as the success path.
        if (null == message) {
            MessageUtils.logError("ImpactQueryContractActivity - Could not load popular.")
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.VISIBLE
            m_noResultsMessage.text = ""
            m_noResultsMessage.setOnClickListener(null)
        }
    }

    fun topImpactCompaniesReceived(topContracts: List<Record>, preferenceNotSet: Boolean ) {
        if (topContracts.isEmpty()) {
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.VISIBLE

            // Example: if part1 is "Set" and part2 is "it", the text is "Set it" and the span runs
            // from index 3 to 6, tinting the space and part2.
            if (preferenceNotSet) {
                val part1 = AndroidResources.getString(R.string.IMPACT_PREFERENCE_NOT_SET_1)
                val part2 = AndroidResources.getString(R.string.IMPACT_PREFERENCE_NOT_SET_2)
                val spannable = SpannableString(part1 + " " + part2)
                spannable.setSpan(ForegroundColorSpan(m_accentColor), part1.length, spannable.length,
                                  android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                m_noResultsMessage.text = spannable
                m_noResultsMessage.setOnClickListener {
                    // Starting with IMPACT_LENS_SETTINGS routes the return through
                    // onActivityResultGuarded, which marks the subscription pending before the
                    // resume reload.
                    val settingsIntent: Intent = AppServices.instance().getImpLensSettingStartIntent(m_noResultsMessage.getContext())
                    startActivityForResult(settingsIntent, RequestCodes.IMPACT_LENS_SETTINGS)
                }
            } else {
                m_noResultsMessage.text = AndroidResources.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
                m_noResultsMessage.setOnClickListener(null)
            }
        } else {
            displayContractListFragment(topContracts, /*recents=*/false)
        }
    }

    fun topImpactCompaniesError() {
        MessageUtils.logError("QuoteListContainerFragment - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        m_noResults.visibility = View.VISIBLE
        m_noResultsMessage.text = AndroidResources.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
        m_noResultsMessage.setOnClickListener(null)
    }


    /**
     * No-op defaults, so subclasses override only the industry callbacks they use.
     */
    open fun industriesReceived(industries: ArrayList<IndustryAdapter.Industry>, message: String?) = Unit
    open fun industriesError()                                                                     = Unit

    fun makeSnackbar(message : String? ) {
        // Skipped when there is no view. A null message throws at the non-null assertion.
        getView()?.let { view -> Snackbar.make(view, message!!, Snackbar.LENGTH_SHORT).show() }
    }

    fun removeContractListFragment() {
        val contractFragment : Fragment? = childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (contractFragment != null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.remove(contractFragment)
            // commitNow applies the removal at once, so a following hasListChildFragment already
            // returns false.
            transaction.commitNow()
        }
    }
}
