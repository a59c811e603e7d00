/*
 * Displays pending OCA orders in a RecyclerView. newInstance stores the PendingOcaArgs in the
 * argument bundle, and createSubscription reads them back to build the view model.
 * onViewCreatedGuarded sets up the list and collects viewState2 while the view is started. render
 * then maps each state onto the adapter, the progress bar and the fragment's own visibility.
 */
package sab.gt.activity.orders.pendingOcaOrderList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import amc.table.ListState
import app.activity.base.BaseFragment
import app.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.orders.pendingoca.PendingOcaArgs
import app.orders.pendingoca.PendingOcaOrderListViewModel
import app.orders.pendingoca.PendingOcaOrderListViewState
import sab.gt.app.R

/**
 * Shows the pending OCA orders from a PendingOcaOrderListViewModel, which is built from the
 * PendingOcaArgs passed to newInstance.
 */
class PendingOcaOrderListFragment : BaseFragment<PendingOcaOrderListViewModel>() {

    /**
     * These lateinit fields are only assigned in onViewCreatedGuarded, so reading them earlier
     * throws.
     */
    private lateinit var rvList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: PendingOcaOrderListAdapter

    companion object {
        /**
         * newInstance and createSubscription share this key, so changing it in one place alone
         * makes createSubscription throw.
         */
        private const val PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS = "PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS"

        @JvmStatic
        fun newInstance(params: PendingOcaArgs): PendingOcaOrderListFragment {
            val fragment = PendingOcaOrderListFragment()
            val bundle = Bundle()
            // Putting the args in the arguments bundle lets Android restore them when it recreates
            // the fragment.
            bundle.putParcelable(PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS, params)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_pending_oca_order_list, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        rvList = view.findViewById(R.id.rvList)
        progressBar = view.findViewById(R.id.progressBar)

        adapter = PendingOcaOrderListAdapter()
        rvList.adapter = adapter
        // A null item animator means list updates are applied without change animations.
        rvList.itemAnimator = null

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED. It is cancelled below that
            // state and restarts on return, and collectLatest moves on to the newest state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().viewState2
                    .collectLatest { state -> render(state) }
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): PendingOcaOrderListViewModel {
        // A fragment built without newInstance has no such argument and fails here.
        val params = arguments?.getParcelable<PendingOcaArgs>(PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS)
            ?: throw RuntimeException("PendingOcaOrderListFragmentParams must be provided")
        return PendingOcaOrderListViewModel(key, params)
    }

    private fun render(state: PendingOcaOrderListViewState) {
        // Items that do not implement IPendingOcaOrderItem are dropped before they reach the
        // adapter.
        adapter.submitList(state.itemList.filterIsInstance<IPendingOcaOrderItem>())
        // The bar shows only in LOADING, so an EMPTY state hides both the bar and the fragment.
        progressBar.visibility = if (state.listState == ListState.LOADING) View.VISIBLE else View.GONE
        // The whole fragment is hidden when there are no items
        view?.visibility = if (state.listState == ListState.EMPTY) View.GONE else View.VISIBLE
    }
}
