/*
 * Shows a contract's dividend history as a fixed-column table. When the fragment is created it
 * makes a DividendsSubscription for the contract's conidExchange argument. The view setup builds
 * the adapter and list, and displayLoading and displayDividends then switch between a progress bar
 * and that list. Both display methods depend on the lateinit views, so they can only be called
 * after onViewCreatedGuarded has run.
 */
package sab.gt.impact.dividends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.dividend.DividendAdjustment
import app.dividend.DividendsSubscription
import dividends.ContractAdjustment
import org.json.JSONException
import app.activity.base.ActivityHost
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.ui.table.BaseFixedColumnTableRowAdapter
import app.shared.ui.table.BaseLayoutManager
import app.shared.ui.table.DividerItemDecoration2
import app.shared.ui.table.FixedColumnTableLayoutManager
import app.shared.ui.table.OneWayScrollPaceableRecyclerView
import app.shared.ui.table.ActivityHost as TableRowHost

class DividendsFragment : BaseFragment<DividendsSubscription>() {

    companion object {
        /**
         * putAll copies the caller's mappings into a new Bundle, so the fragment's arguments are
         * separate from the passed bundle object.
         */
        fun newInstance(bundle: Bundle) = DividendsFragment().apply {
            val fragmentArgs = Bundle().apply {
                putAll(bundle)
            }
            arguments = fragmentArgs
        }
    }

    /**
     * The adapter is built from a row layout, a placeholder row, a header row and the column
     * layout stored under the "IMPACT_DIVIDENDS" key.
     */
    class DividendsAdapter(fragment: ActivityHost) : BaseFixedColumnTableRowAdapter(
        TableRowHost.BaseActivityHost(fragment),
        R.layout.impact_dividend_row,
        R.layout.predefined_quote_row_fake,
        R.layout.impact_table_header_row,
        BaseLayoutManager.getInstance().getOrCreateLayout("IMPACT_DIVIDENDS", "IMPACT_DIVIDENDS")
    ) {

        override fun getColumnContainerId(): Int = R.id.row_scrollable

        /**
         * This replaces the whole table: old rows are cleared, and each ContractAdjustment is
         * wrapped as a DividendAdjustment row. An empty list leaves the table with no rows.
         */
        fun updateDividends(dividends: List<ContractAdjustment>) {
            rows.clear()
            rows.addAll(dividends.map { DividendAdjustment(it) })
            notifyChange()
        }
    }

    /**
     * These three are assigned only in onViewCreatedGuarded; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_progressBar: ProgressBar
    private lateinit var m_dividendList: RecyclerView
    private lateinit var m_adapter: DividendsAdapter

    override fun createSubscription(sKey: BaseSubscription.SubscriptionKey, vararg iArgs: Any): DividendsSubscription {
        // The argument is mandatory: if it is missing, the !! throws. The subscription gets a key
        // from createSubscriptionKey().
        val conidExchange: String = requireArguments().getString("sab.gt.activity.conidExchange")!!
        return DividendsSubscription(conidExchange, createSubscriptionKey())
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        // The subscription exists from fragment creation onward, before any view does.
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        iSave: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.dividends_fragment, container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, state: Bundle?) {
        super.onViewCreatedGuarded(view, state)
        m_progressBar = view.findViewById(R.id.progressBar)
        m_adapter = DividendsAdapter(this@DividendsFragment)

        val recyclerView: OneWayScrollPaceableRecyclerView = view.findViewById(R.id.dividend_list)
        val layout = FixedColumnTableLayoutManager(
            recyclerView.context,
            AndroidResources.getDimensionPixels(R.dimen.max_scroll),
            0
        )
        recyclerView.layoutManager = layout
        recyclerView.addItemDecoration(DividerItemDecoration2(recyclerView.context))
        // With no item animator, replacing every row at once happens without change animations.
        recyclerView.itemAnimator = null
        // Columns stay fixed, because horizontal scrolling of the table is turned off.
        recyclerView.allowHorizontalScroll(false)
        recyclerView.adapter = m_adapter
        m_dividendList = recyclerView
    }

    /**
     * This makes the list visible, hides the spinner, then loads the rows; calling displayLoading
     * later hides the list again.
     */
    fun displayDividends(dividends: List<ContractAdjustment>) {
        m_dividendList.visibility = View.VISIBLE
        m_progressBar.visibility = View.GONE
        m_adapter.updateDividends(dividends)
    }

    fun displayLoading() {
        m_dividendList.visibility = View.GONE
        m_progressBar.visibility = View.VISIBLE
    }
}
