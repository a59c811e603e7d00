/*
 * Shows a contract-details section that lists related positions in a fixed-column table, hidden
 * until a usable record arrives. When the view is created, the fragment builds a
 * Cd4RelatedPositionsAdapter around the subscription's table model and then stores the adapter's
 * model back in the subscription, so both hold the same model. Each record update does four
 * things: sets visibility from the record's q0Field, passes that value to the model as a filter,
 * resizes the list and publishes the model count to the header view model shared through the
 * parent fragment. The nested subscription reapplies the filter on activation, connects the model
 * to the adapter on binding, and opens a contract when a row is clicked.
 */
package sab.gt.activity.contractdetails4.section.related

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import app.compat.AndroidResources
import app.contract2.ContractDetailsOpener
import control.MarketDataChanges
import control.Record
import relatedpositions.Cd4RelatedPositionsAdapter
import app.activity.base.ActivityHost2
import app.activity.contractdetails.BottomSheetToHeaderViewModel
import app.activity.contractdetails.ContractDetailsState
import app.activity.contractdetails2.RelatedPositionsHeaderRow
import app.activity.contractdetails2.RelatedPositionsTableModel
import app.activity.contractdetails2.RelatedPositionsTableRow
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.ui.table.ActivityHost
import app.shared.ui.table.BaseLayoutManager
import app.shared.ui.table.FixedColumnTableLayoutManager
import app.shared.ui.table.OneWayScrollPaceableRecyclerView
import app.shared.util.BaseUIUtil
import app.contractdetails.section.ContractDetails4Subscription
import text.CoreUtils

class ContractDetails4RelatedPositionsFragment : ContractDetails4BaseFragment<ContractDetails4RelatedPositionsFragment.RelatedPositionsSubscription>() {

    override fun loggerName() = "ContractDetails4RelatedPositionsFragment"

    private var headerViewModel: BottomSheetToHeaderViewModel? = null
    private var rootView: View? = null

    private var list: OneWayScrollPaceableRecyclerView? = null

    private var sectionTitle: View? = null
    private var sectionDivider: View? = null

    var adapter: RelatedPositionsHeaderRow? = null
    /**
     * Row count at the last height measurement; -1 means nothing was measured yet, and since an
     * item count is never negative, the first updateTableHeight call always measures.
     */
    private var lastPositionsNum = -1

    private fun fixedColumnTableLayoutManager(): FixedColumnTableLayoutManager {
        return FixedColumnTableLayoutManager(context, 0, 0)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A fresh fixed-column manager replaces the old one, so the table is laid out again after
        // the configuration change.
        list?.layoutManager = fixedColumnTableLayoutManager()
    }

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsState,
        vararg extraData: Any?
    ): RelatedPositionsSubscription {
        return RelatedPositionsSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    private fun handleVisibility() {
        headerViewModel?.let { viewModel ->
            val orders = viewModel.orderCounts.value
            // Title and divider are hidden only when the header is in related-positions mode and
            // there are no orders; e.g. mode on with null counts gives 0 <= 0, so hidden; mode off
            // keeps them visible whatever the count.
            val isVisible = !(viewModel.isRelatedPositionsMode() && (orders?.orders ?: 0) <= 0)

            BaseUIUtil.setVisibleOrGone(sectionTitle, isVisible)
            BaseUIUtil.setVisibleOrGone(sectionDivider, isVisible)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.contract_details_4_related_positions, container, false).also { root ->
        rootView = root

        requireParentFragment().let {
            // Scoped to the parent fragment, so this view model is shared with the header that
            // sets titleMode and reads relatedCount.
            headerViewModel = ViewModelProvider(it)[BottomSheetToHeaderViewModel::class.java]
        }

        getOrCreateSubscription().also { subscription ->
            val host = ActivityHost.BaseActivityHost(this)
            val model = subscription.relatedPositions

            val defaultGap = AndroidResources.getDimensionPixels(R.dimen.general_gap)
            val layoutPaceMin = BaseLayoutManager.getRelatedPositionsCd4Layout()
            // The adapter starts from the subscription's model (null on a first creation), and the
            // subscription then takes the adapter's model, so later binding and filtering act on
            // the table shown here.
            val tableAdapter: RelatedPositionsHeaderRow = Cd4RelatedPositionsAdapter(host, null, model, R.layout.cd_4_related_positions_row, defaultGap, layoutPaceMin).also {
                adapter = it
                subscription.relatedPositions = it.model
            }

            list = root.findViewById<OneWayScrollPaceableRecyclerView>(R.id.related_positions_list).apply {
                layoutManager = fixedColumnTableLayoutManager()
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
                itemAnimator = null
                setAdapter(tableAdapter)
                addItemDecoration(DividerItemDecoration(this@ContractDetails4RelatedPositionsFragment.context, DividerItemDecoration.VERTICAL))
                // Clicks go to the subscription, which finds the row again through the adapter of
                // its bound host.
                setOnRowClickListener { row, _ -> subscription.onRowClicked(row) }
            }

            // Starts hidden; updateFromRecordUi shows it only once a record has a non-empty
            // q0Field and a model exists.
            root.visibility = View.GONE

            sectionTitle = root.findViewById(R.id.section_title)
            sectionDivider = root.findViewById(R.id.section_divider)

            // Both header observers use the view, not the fragment, as lifecycle owner, so they
            // end when the view is destroyed.
            headerViewModel?.let {
                it.titleMode.observe(viewLifecycleOwner) { handleVisibility() }
                it.orderCounts.observe(viewLifecycleOwner) { handleVisibility() }
            }

        }
    }

    override fun onDestroyViewGuarded() {
        // Refreshes the model with false before the adapter is dropped; onDeactivate uses true
        // instead.
        adapter?.model?.refreshAsyncWith(false)

        // Forces the next view's first update to measure its height again.
        lastPositionsNum = -1

        // Detaches the adapter from the list before the fragment's reference to it is cleared.
        list?.setAdapter(null)
        adapter = null

        super.onDestroyViewGuarded()
    }

    // Sizes the list to the summed height of all its rows, measured only when the row count changes.
    private fun updateTableHeight() {
        val listView = list ?: return
        val listAdapter = adapter ?: return
        val itemCount = listAdapter.itemCount
        if (itemCount == lastPositionsNum) return
        lastPositionsNum = itemCount

        val params = listView.layoutParams
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val widthSpec = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.AT_MOST)
        // Unspecified height lets each row report its natural height, bounded only in width by the
        // list.
        val heightSpec = View.MeasureSpec.UNSPECIFIED

        var totalHeight = 0
        for (i in 0 until itemCount) {
            val type = listAdapter.getItemViewType(i)
            // Fresh holders are created for the list (not attached to it) and measured empty, so
            // every row of one view type counts as the same height.
            val holder = listAdapter.onCreateViewHolder(listView, type)
            holder.itemView.measure(widthSpec, heightSpec)
            val h = holder.itemView.measuredHeight
            totalHeight += h
        }
        // E.g. a 40px header plus two 60px rows gives a list 160px tall.
        params.height = totalHeight

        listView.layoutParams = params
        listView.requestLayout()
    }

    override fun updateFromRecordUi(record: Record, updatedFields: MarketDataChanges?) {
        val model = adapter?.model
        val conId = record.q0Field
        val root = rootView ?: return
        val viewModel = headerViewModel ?: return

        // A missing q0Field or model hides the whole section and reports zero related positions to
        // the header.
        if (!CoreUtils.isNotEmpty(conId) || model == null) {
            root.visibility = View.GONE
            viewModel.relatedCount.value = 0
            return
        }

        root.visibility = View.VISIBLE

        getSubscription()?.also {
            // Counts as a new filter only while the subscription is active and the value differs
            // from the last one applied; after onDeactivate clears filterConId, the first update
            // while active is new again.
            val newFilter = it.isActive && !CoreUtils.isEqual(conId, it.filterConId)
            it.filterConId = conId
            model.setFilter(conId, newFilter)
        }

        // Runs after filtering so the height follows the filtered row count.
        updateTableHeight()

        viewModel.relatedCount.value = model.count
    }

    /**
     * Subscription that owns the related-positions model and filter value across view rebuilds;
     * the fragment reads and writes its two fields directly.
     */
    class RelatedPositionsSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsState,
        sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetails4Subscription(key, fragLogic, cdData, sectionDescriptor) {

        override fun loggerName() = "ContractDetails4RelatedPositionsSubscription"

        /**
         * Shared with the fragment's adapter; stays null until the first view is created.
         */
        var relatedPositions: RelatedPositionsTableModel? = null

        /**
         * q0 value last applied by updateFromRecordUi, compared there to detect a changed filter.
         */
        var filterConId: String? = null

        /**
         * On activation (the section's start) the model is filtered to the record's related filter (Q0, as CD2's RelatedPositionsSection) and marked as new before being
         * closed.
         */
        override fun onActivate() {
            val conId = contractDetailsData.record.q0Field
            val model = relatedPositions
            // Skipped when no q0 value exists or no view has created the model yet.
            if (CoreUtils.isNotEmpty(conId) && model != null) {
                model.setFilter(conId, true)
                model.onClose()
            }
        }

        override fun onDeactivate() {
            // Clearing the stored value makes the next active update count as a new filter.
            filterConId = null
            relatedPositions?.refreshAsyncWith(true)
        }

        fun getAdapterOf(fragment: ActivityHost2?): RelatedPositionsHeaderRow? {
            // Null when there is no host or no fragment; the cast expects the host's fragment to
            // be this fragment class.
            return (fragment?.fragment as ContractDetails4RelatedPositionsFragment?)?.adapter
        }

        override fun onFragmentBinding(fragment: ActivityHost2) {
            val fragmentAdapter = getAdapterOf(fragment)
            relatedPositions?.let {
                // The adapter becomes the model's listener and the model is marked active before
                // the adapter reloads its rows.
                it.listener = fragmentAdapter
                it.active = true
            }
            fragmentAdapter?.reload()
            super.onFragmentBinding(fragment)
        }

        override fun onFragmentUnbound(fragment: ActivityHost2) {
            // The bound fragment's adapter is released before the base class handles unbinding.
            getAdapterOf(fragment)?.release()

            super.onFragmentUnbound(fragment)
        }

        fun onRowClicked(row: Int) {
            // Returns quietly unless the clicked row is a RelatedPositionsTableRow with a record
            // and the host's activity is a FragmentActivity.
            val position = getAdapterOf(activityHost)?.getRow(row) as? RelatedPositionsTableRow ?: return
            val record = position.record() ?: return
            val activity = activityHost?.activity as FragmentActivity? ?: return
            // Opens details for the row's contract, passing its conidEx and secType with a new
            // ProgressRunState.
            ContractDetailsOpener().openContract(ProgressRunState(), activity, record.conidEx(), record.secType)
        }
    }
}
