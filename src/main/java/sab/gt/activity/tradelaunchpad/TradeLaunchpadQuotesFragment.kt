/*
 * Shows the quotes of the selected watchlist in a RecyclerView, using a QuotesSubscription as the
 * data source for both the adapter and the page name. The view is inflated and wired in
 * onCreateView, but the layout manager is only attached on resume, once the view's width is known.
 * That width decides between a capped grid and a horizontal list. Picking a watchlist goes through
 * TradeLaunchpadWatchlistSelectBottomSheet, whose fragment result reloads the subscription page
 * and refreshes the label. update() swaps in the full record list, while updateFromRecord() pushes
 * single-record changes on the UI thread.
 */
package sab.gt.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.doOnNextLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import app.records.RecordListener
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import control.Record
import sab.gt.app.R

class TradeLaunchpadQuotesFragment : BaseFragment<QuotesSubscription>(), RecordListener {

    private var recycler: RecyclerView? = null
    private var adapter: QuotesAdapter? = null
    private var placeholder: View? = null
    private var watchlistSelector: TextView? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): QuotesSubscription {
        return QuotesSubscription(key)
    }

    private fun initUi(rootView: View) {
        watchlistSelector = rootView.findViewById(R.id.watchlist_selector)
        watchlistSelector?.setOnClickListener {
            TradeLaunchpadWatchlistSelectBottomSheet().show(childFragmentManager, "TradeLaunchpadWatchlistSelectBottomSheet")
        }

        recycler = rootView.findViewById(R.id.recycler)
        // With no item animator, adapter changes redraw rows in place without change animations.
        recycler?.itemAnimator = null

        // The adapter is attached here, before any layout manager exists, since the layout manager
        // is set later in onResume.
        val adapter = QuotesAdapter(getOrCreateSubscription()).also { this.adapter = it }
        recycler?.adapter = adapter

        placeholder = rootView.findViewById(R.id.placeholder)

        // Registered with this fragment as lifecycle owner. The result bundle is ignored, because
        // the selection is read back through the subscription after reloadPage().
        childFragmentManager.setFragmentResultListener(TradeLaunchpadWatchlistSelectBottomSheet.REQUEST_ID, this) { _, _ ->
            getOrCreateSubscription().reloadPage()
            updateWlName()
        }
    }

    private fun setLayoutManagerIfNeeded() {
        // The layout manager is chosen once, at the first resume or, if the view is not laid out
        // yet, right after its first layout; later resumes keep it even if orientation changes
        // without recreating the view.
        if (recycler != null && recycler?.layoutManager == null) {
            val isTablet = BaseUIUtil.isTabletDevice()
            val isPortrait = BaseUIUtil.isPortraitOrientation(activity)
            recycler?.let {
                val manager: RecyclerView.LayoutManager
                // Tablets in landscape show a grid limited to MAX_QUOTES_ROWS_COUNT rows
                if (isTablet && !isPortrait) {
                    val count = spanCount()
                    // For example, 4 spans give a cap of 4 × 3 = 12 quotes.
                    getOrCreateSubscription().setMaxItems(count * MAX_QUOTES_ROWS_COUNT)
                    manager = GridLayoutManager(activity, count)
                } else {
                    // Called with no argument, so the cap is whatever the subscription uses by
                    // default.
                    getOrCreateSubscription().setMaxItems()
                    manager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                }
                it.layoutManager = manager
            }
        }
    }

    private fun spanCount(): Int {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_quotes_item_width)
        val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
        // This reads the measured width, so it is only meaningful once layout has run, which is
        // why it is called after the view has been laid out and not from view creation.
        val viewWidth = requireView().measuredWidth
        // The !! is only reached from setLayoutManagerIfNeeded, which checks recycler for null
        // first.
        val viewportWidth = viewWidth - (recycler!!.paddingStart + recycler!!.paddingEnd)
        // Example: width 1000 with paddings 20 and 20 gives 960, and item 300 plus two margins of
        // 10 gives 320, so there are 3 spans. The max keeps at least one span when the viewport is
        // narrower than one item.
        return Math.max(viewportWidth / (itemWidth + itemMargin * 2), 1)
    }

    override fun loggerName(): String {
        return "TradeLaunchpadQuotesFragment"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.tws_trade_launchpad_quotes_fragment, container, false)
        initUi(rootView)
        return rootView
    }

    override fun onPostResumeGuarded() {
        super.onPostResumeGuarded()
        // Refreshes the label and visibility on every resume, so they reflect the current
        // selection.
        updateWlName()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        val rootView = view
        // An unlaid-out view has measured width 0, so the grid setup is deferred until after the
        // next layout pass.
        if (rootView != null && !rootView.isLaidOut) {
            rootView.doOnNextLayout { setLayoutManagerIfNeeded() }
        } else {
            setLayoutManagerIfNeeded()
        }
    }

    fun update() {
        val quotes = getOrCreateSubscription().selectedRecordList()
        adapter?.setRecords(quotes)
        // The recycler and the placeholder are shown exclusively: the placeholder appears only for
        // an empty list.
        recycler?.visibility = if (quotes.isNotEmpty()) View.VISIBLE else View.GONE
        placeholder?.visibility = if (quotes.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun updateFromRecord(record: Record) {
        // Any thread may call this, but the adapter is only touched on the UI thread.
        runOnUiThread {
            adapter?.updateFromRecord(record)
        }
    }

    fun updateWlName() {
        val wlName = getOrCreateSubscription().getSelectedPageName()
        watchlistSelector?.text = wlName
        // With no selected page name, the whole fragment view is hidden, not just the label.
        view?.visibility = if (wlName == null) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * The number of grid rows shown on landscape tablets.
         */
        private const val MAX_QUOTES_ROWS_COUNT = 3
    }
}
