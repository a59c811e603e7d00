/*
 * Lists recurring investments from a RecurringInvestmentSubscription through a
 * TransactionsListAdapter. Subclasses supply the row layout, column layout, placeholder icon and
 * divider choice. The lateinit views are bound in onViewCreatedGuarded, so onResumeGuarded and
 * showHidePlaceholder rely on that having run first. The scroll position is saved into both the
 * outgoing bundle and the arguments, and restored from each. The "conidExchange" argument sets or
 * clears a contract filter on every resume.
 */
package sab.gt.activity.recurringinvesttment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import app.activity.base.BaseFragment
import app.client.SubscriptionManager
import app.investment.ConidFilter
import app.investment.InvestmentRecordHolder
import app.investment.RecurringInvestmentSubscription
import app.investment.TransactionsListAdapter
import app.shared.activity.base.BaseSubscription
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.ui.table.ColumnLayout
import app.shared.util.BaseUIUtil
import app.shared.util.ScrollPositionHelper
import control.AllowedFeatures
import control.Record
import orders.list.CaseInsensitiveKey
import sab.gt.app.R
import sso.AssoAuthenticator
import text.CoreUtils
import utils.TwsLocalBroadcastObserver

abstract class BaseRecurringInvestmentFragment: BaseFragment<RecurringInvestmentSubscription>() {

	private lateinit var recurringInvestmentList: ListView
	private lateinit var transactionsContainer: View
	private lateinit var placeholderContainer: View
	private var adapter: TransactionsListAdapter? = null
	private lateinit var viewPortRestoreLogic: ScrollPositionHelper

	/**
	 * Delegates to the subscription and returns whatever setFilter reports.
	 */
	fun filter(conId: CaseInsensitiveKey?, newRequest: Boolean): Boolean {
		return getOrCreateSubscription().setFilter(conId, newRequest)
	}

	fun filter(): CaseInsensitiveKey? {
		return getOrCreateSubscription().getFilter()
	}

	override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
		return SubscriptionManager.RECURRING
	}

	override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): RecurringInvestmentSubscription {
		return RecurringInvestmentSubscription(key)
	}

	override fun onCreateGuarded(savedInstanceState: Bundle?) {}

	override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.recurring_investment_fragment, null)
	}

	/**
	 * Switches to the UI thread, so it can be called from any thread. It does nothing while the
	 * adapter is still null.
	 */
	fun onDataSetChanged() {
		runOnUiThread {
			adapter?.reloadItems()
		}
	}

	fun onRecordChanged(record: Record) {
		runOnUiThread {
			adapter?.updateRecord(record)
		}
	}

	override fun onResumeGuarded() {
		super.onResumeGuarded()

		// Posted so the restore runs after reloadItems below has refilled the list.
		recurringInvestmentList.post { viewPortRestoreLogic.restoreViewport(arguments) }
		adapter?.reloadItems()

		RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(requireContext())

		val conidExchange = arguments?.getString("sab.gt.activity.conidExchange")
		// If the argument is present, the list is filtered by that contract. If it is absent, only
		// a ConidFilter is cleared, and any other filter type is left in place.
		if (CoreUtils.isNotBlank(conidExchange)) {
			getOrCreateSubscription().setFilter(ConidFilter(conidExchange!!), false)
		} else {
			if (filter() is ConidFilter) {
				getOrCreateSubscription().setFilter(null, false)
			}
		}
	}

	override fun onSaveInstanceGuarded(outState: Bundle) {
		viewPortRestoreLogic.saveViewportToBundle(outState)
		// Also saved into the arguments so the posted restore in onResumeGuarded can find it when
		// no bundle is passed.
		viewPortRestoreLogic.saveViewportToBundle(arguments)
		super.onSaveInstanceGuarded(outState)
	}

	override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
		// Creates the subscription before the adapter is built on this fragment.
		getOrCreateSubscription()
		adapter = TransactionsListAdapter(this, rowLayoutRes(), rowLayout())

		recurringInvestmentList = view.findViewById(R.id.transactions_list)
		transactionsContainer = view.findViewById(R.id.transactions_container)
		placeholderContainer = view.findViewById(R.id.placeholder_container)
		viewPortRestoreLogic = ScrollPositionHelper(recurringInvestmentList)
		viewPortRestoreLogic.restoreViewport(savedInstanceState)

		// Only rows that carry an investment send a request, using its id and account number.
		recurringInvestmentList.setOnItemClickListener { _, view, position, _ ->
			(adapter?.getItem(position) as InvestmentRecordHolder?)?.investment?.let {
				RecurringInvestmentManager.sendRecurringInvestmentRequest(view.context, it.investmentId, it.accountNumber)
			}
		}

		if (removeDivider()) {
			BaseUIUtil.hideDivider(recurringInvestmentList)
		}

		BaseUIUtil.setupEmptyStateFromView(view, recurringInvestmentList, adapter)

		val learnMore = view.findViewById<View>(R.id.learn_more)
		// The "learn more" link is hidden when isImpactOnly is true.
		learnMore.visibility = if (AllowedFeatures.isImpactOnly()) View.GONE else View.VISIBLE
		learnMore.setOnClickListener { AssoAuthenticator.openSsoBrowser(it.context, RecurringInvestmentManager.getBaseRequest()) }
		view.findViewById<ImageView>(R.id.placeholder_image).setImageResource(placeHolderIconRes())

		// Tied to the view lifecycle, so the broadcast listener stops when the view is destroyed.
		viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("sab.gt.SCROLL_UP_ACTION")) { _, _ ->
			recurringInvestmentList.smoothScrollToPosition(-10)
		})
	}

	@DrawableRes
	abstract fun placeHolderIconRes(): Int

	abstract fun rowLayout(): ColumnLayout
	@LayoutRes
    abstract fun rowLayoutRes(): Int

    abstract fun removeDivider(): Boolean

    /**
     * Passing true swaps the transactions list for the placeholder; passing false shows the list
     * again.
     */
    fun showHidePlaceholder(show: Boolean) {
    	transactionsContainer.visibility = if (show) View.GONE else View.VISIBLE
		placeholderContainer.visibility = if (show) View.VISIBLE else View.GONE
    }
}
