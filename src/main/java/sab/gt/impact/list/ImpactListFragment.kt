/*
 * Shows a list of contracts delivered through ImpactListSubscription. Each new view starts in a
 * loading state; companiesReceived then either reveals the no-results view or replaces the list
 * frame with an ImpactQuotesPredefinedFragment filled with parcelled quotes, while companiesError
 * hides the spinner and shows a snackbar. A local broadcast receiver is registered when the view
 * is created and unregistered when it is destroyed, and it shows watchlist messages as snackbars.
 * The app bar offset toggles a target view in the title bar.
 */
package sab.gt.impact.list

import app.impact4.ImpactListData
import app.impact4.ImpactListSubscription
import app.impact4.ImpactTitleView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import app.contract.state.ContractSelectedParcelable
import control.Record
import app.watchlist.QuotePersistentItem
import app.compat.AndroidResources
import app.activity.base.BaseFragment
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.impact.quotes.ImpactQuotesUtils
import app.shared.activity.base.BaseSubscription
import utils.MessageUtils
import kotlin.math.abs

class ImpactListFragment: BaseFragment<ImpactListSubscription>(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Every watchlist message goes to makeSnackbar, so it needs the list container view to exist.
     */
    private val m_broadcastReceiver = object: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onWatchlistMessage(message: String) {
            makeSnackbar(message)
        }
    }

    /**
     * These are assigned only in onCreateViewGuarded, so calling companiesReceived, companiesError
     * or makeSnackbar earlier throws UninitializedPropertyAccessException.
     */
    lateinit var m_contractListFragmentContainer: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View
    lateinit var m_titleView: View

    lateinit var m_titleViewModel: ImpactTitleView

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactListSubscription
            = ImpactListSubscription(key)

    private fun displayContractListFragment(topContracts: List<Record?>) {
        // Once the activity is finishing, no child fragment is built or committed.
        if (requireActivity().isFinishing) {
            return
        }

        val contractListFragment: Fragment = ImpactQuotesPredefinedFragment()
        val args = Bundle()

        // One parcelable is made per record, in list order; a null record still adds an entry
        // built from null values.
        val quotes = ArrayList<ContractSelectedParcelable>(topContracts.size)
        topContracts.forEach {
            val quote = QuotePersistentItem(it?.underlying)
            quote.updateFromRecord(it)
            quotes.add(ContractSelectedParcelable(quote))
        }

        // The quotes go in as an array, together with an empty page name, the IMPACT_LIST_QUOTES
        // layout id, logo display and the KEEP_ACTIVITY flag.
        args.putParcelableArray("sab.gt.quotes.contracts", quotes.toTypedArray())
        args.putString("sab.gt.quotes.pageName", "")
        args.putString("sab.gt.layout_id", "IMPACT_LIST_QUOTES")
        args.putBoolean("sab.gt.show_logos", true)
        args.putBoolean("sab.gt.quotes.KEEP_ACTIVITY", true)
        contractListFragment.arguments = args

        val fm: FragmentManager = childFragmentManager
        val trans = fm.beginTransaction()
        // Replace swaps out any list already in the frame rather than stacking a second one, and
        // commitNow applies the change synchronously.
        trans.replace(R.id.contract_list_fragment_frame, contractListFragment)
        trans.commitNow()
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    /**
     * Unlike an empty result, an error leaves the no-results view hidden and only shows a
     * snackbar.
     */
    fun companiesError() {
        MessageUtils.logError("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        val message = AndroidResources.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS)
        makeSnackbar(message)
    }

    fun companiesReceived(topContracts: List<Record?>) {
        m_listLoading.visibility = View.GONE

        // For example, an empty list shows the no-results view, while three records build a child
        // fragment holding three quotes.
        if (topContracts.isEmpty()) {
            // List is empty.
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    fun makeSnackbar(message: String) {
        Snackbar.make(m_contractListFragmentContainer, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The subscription is created before any view exists, so it is ready when results arrive.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // initialize model
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = layoutInflater.inflate(R.layout.impact_list_quotes, container, false)

        m_contractListFragmentContainer = rootView.findViewById(R.id.contract_list_view)
        m_listLoading = rootView.findViewById(R.id.list_loading)
        m_noResultsView = rootView.findViewById(R.id.no_results)

        m_titleView = rootView.findViewById(R.id.toolbarPanel)
        m_titleViewModel = ImpactTitleView(m_titleView)
        // If the fragment is detached, activity is null and the click does nothing.
        m_titleViewModel.setBackClickListener {
            activity?.onBackPressed()
        }

        val appBarLayout = rootView.findViewById<AppBarLayout>(R.id.appBarLayout)
        appBarLayout.addOnOffsetChangedListener(this)

        val noResultMessage = rootView.findViewById<TextView>(R.id.no_result_message)
        val noResultDetails = rootView.findViewById<TextView>(R.id.no_result_details)
        noResultMessage.text = AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultDetails.text = AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        // Every new view starts with the spinner visible and the no-results view hidden, until the
        // subscription reports back.
        showLoading()
        return rootView
    }

    override fun onDestroyViewGuarded() {
        // This pairs with the registration in onViewCreatedGuarded, so the receiver is registered
        // once per view lifetime.
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.onDestroyViewGuarded()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val targetView = m_titleView.findViewById<View>(R.id.target)
        val offset = abs(verticalOffset)
        // The target shows only when the bar is fully collapsed: with totalScrollRange 120, an
        // offset of -120 shows it and -60 hides it.
        if (offset == appBarLayout.totalScrollRange) {
            targetView.visibility = View.VISIBLE
        } else {
            targetView.visibility = View.GONE
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    fun updateTitle(dataModel: ImpactListData) {
        m_titleViewModel.bind(dataModel)
    }
}
