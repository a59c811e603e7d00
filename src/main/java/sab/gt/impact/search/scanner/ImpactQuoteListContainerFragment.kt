/*
 * Hosts an industry-filtered company search. It reads swap and filter settings from its arguments,
 * builds an industry picker, and swaps a child ImpactQuotesPredefinedFragment into the list frame
 * for whichever list is showing. Picking an industry either reloads popular or recent companies or
 * asks the IndustrySearchSubscription to fetch that industry's companies. For a swap with a
 * nonzero conid, industriesReceived adds a "similar to" entry, selects it and requests its
 * companies. The subscription's selectedIndustry is shared state: loadContracts uses it to restore
 * a prior choice, and displayContractListFragment passes it to the child.
 */
package sab.gt.impact.search.scanner

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import control.AllowedFeatures
import control.Record

import app.watchlist.QuotePersistentItem
import app.contract.state.ContractSelectedParcelable
import app.compat.AndroidResources
import app.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import app.impact.search.IndustryAdapter
import app.impact.search.IndustrySearchSubscription
import app.impact.search.TopImpactCompaniesSwapRequest
import app.shared.util.BaseUIUtil
import shared.app.Analytics
import text.CoreUtils
import utils.MessageUtils

import app.trade.activity.selectcontract.BaseQueryContractActivity
import app.trade.activity.selectcontract.BaseQuoteListContainerFragment
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment

class ImpactQuoteListContainerFragment : BaseQuoteListContainerFragment() {
	companion object {
		@JvmStatic
		fun createArguments(bundle: Bundle?, allowIndustryFilter: Boolean): Bundle? {
			return if (bundle == null) null else Bundle().also {
				it.putBoolean("sab.gt.impact.search.scanner.industry_filter", allowIndustryFilter)
				it.putBoolean("sab.gt.form.selectcontract.swap_contract_search",
					bundle.getBoolean("sab.gt.form.selectcontract.swap_contract_search"))
				it.putBoolean("sab.gt.mfund.exchange.isusnativefundswap",
					bundle.getBoolean("sab.gt.mfund.exchange.isusnativefundswap"))
				it.putInt("sab.gt.form.selectcontract.swap_conid",
					bundle.getInt("sab.gt.form.selectcontract.swap_conid"))
				it.putString("sab.gt.form.selectcontract.swap_symbol",
					bundle.getString("sab.gt.form.selectcontract.swap_symbol"))
				it.putString("sab.gt.form.selectcontract.fund_family_conidex",
					bundle.getString("sab.gt.form.selectcontract.fund_family_conidex"))
				if (bundle.containsKey("sab.gt.selectcontract.required_derivative_sec_type")) {
					it.putString("sab.gt.selectcontract.required_derivative_sec_type",
						bundle.getString("sab.gt.selectcontract.required_derivative_sec_type"))
				}
			}
		}
	}

	override fun layoutRes(): Int = R.layout.impact_quote_list_container_fragment

	private var m_allowIndustryFilter = false
	private var m_industriesFooterHolder: View? = null
	private var m_industriesFooter: TextView? = null
	private var m_industryRecyclerView: RecyclerView? = null
	private var m_industryAdapter: IndustryAdapter? = null
	private var m_isSwapContractSearch = false
	/**
	 * Stays null only when the fragment has no arguments; otherwise getBoolean yields false for a
	 * missing key.
	 */
	private var m_isUsNativeFundSwap: Boolean? = null
	/**
	 * Zero means "not a swap"; every swap-specific branch below tests for a nonzero value.
	 */
	private var m_swapConid: Int = 0
	private var m_swapSymbol: String? = null
	private var m_fundFamilyConidex: String? = null

	/**
	 * Fields are set before calling super, so they are already filled if the base class's creation
	 * code calls back into overrides such as allowIndustryFilter.
	 */
	override fun onCreateGuarded(savedInstanceState: Bundle?) {
		arguments?.also {
			// Passing the current value as the default keeps false when the key is absent.
			m_allowIndustryFilter = it.getBoolean("sab.gt.impact.search.scanner.industry_filter", m_allowIndustryFilter)
			m_isSwapContractSearch =
				it.getBoolean("sab.gt.form.selectcontract.swap_contract_search", false)
			m_isUsNativeFundSwap = it.getBoolean("sab.gt.mfund.exchange.isusnativefundswap")
			m_swapConid = it.getInt("sab.gt.form.selectcontract.swap_conid")
			m_swapSymbol = it.getString("sab.gt.form.selectcontract.swap_symbol")
			m_fundFamilyConidex = it.getString("sab.gt.form.selectcontract.fund_family_conidex")
		}
		super.onCreateGuarded(savedInstanceState)
	}

	override fun onDestroyViewGuarded() {
		super.onDestroyViewGuarded()
		m_industryAdapter?.clearSelection()
	}

	/**
	 * Does nothing unless the host is a BaseQueryContractActivity that is not finishing, because
	 * the child's redirect flag reads state from that activity.
	 */
	override fun displayContractListFragment(items: List<Record?>, isPredefined: Boolean) {
		val queryActivity = activity
		if (queryActivity is BaseQueryContractActivity && !queryActivity.isFinishing) {
			m_listLoading.visibility = View.GONE
			m_noResults.visibility = View.GONE

			val fragment = ImpactQuotesPredefinedFragment()
			val arguments = Bundle()
			arguments.putParcelableArray("sab.gt.quotes.contracts",
				items.map {
					// A null record still produces an entry, built from a QuotePersistentItem with
					// a null descriptor.
					ContractSelectedParcelable(
						QuotePersistentItem(it?.contractDescriptor())
							.apply { updateFromRecord(it) },
					)
				}.toTypedArray())
			arguments.putString("sab.gt.quotes.pageName", "")
			arguments.putString("sab.gt.layout_id",
				layoutId(isPredefined))
			arguments.putBoolean("sab.gt.selectcontract.redirect",
				queryActivity.returnOnExit || queryActivity.hasRedirect())
			// Logos appear for swap searches and for industry (non-predefined) lists, but not for
			// recents outside a swap.
			arguments.putBoolean("sab.gt.show_logos",
				m_isSwapContractSearch || !isPredefined)
			// The child receives null here when no industry is selected, such as after the
			// selection listener clears it.
			arguments.putString("impact.search.industry_code",
				(subscription as IndustrySearchSubscription).selectedIndustry)
			fragment.arguments = arguments
			fragment.setOnImpactQuotesPredefinedFragmentListener(this)
			// commitNow makes the replacement synchronous, so the old child is gone and the new
			// one attached before this method returns.
			childFragmentManager.beginTransaction()
				.replace(R.id.contract_list_fragment_frame, fragment)
				.commitNow()
		}
	}

	/**
	 * The text resource depends on two things: whether the industry is the swap "similar" entry
	 * (its id contains the request prefix) and on the build flavor.
	 */
	private fun showDisclaimerBottomSheet(industry: IndustryAdapter.Industry) {
		val fragment = ImpactSearchDisclaimerBottomSheetDialog()
		val arguments = Bundle().also { bundle ->
			bundle.putString("sab.gt.activity.title", industry.name)

			var formattedTextResId =
				if (industry.id.contains(TopImpactCompaniesSwapRequest.prefix)) {
					if (AllowedFeatures.isNonStandardBuild()) {
						R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_
					} else {
						R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR
					}
				} else {
					if (AllowedFeatures.isNonStandardBuild()) {
						R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_
					} else {
						R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY
					}
				}
			var formattedText = AndroidResources.getString(formattedTextResId)
			//replacing %1$s, %2$s
			if (formattedText.contains("%1\$s", true)) {
				formattedText = formattedText.replace("%1\$s", industry.name)
			}
			if (formattedText.contains("%2\$s", true)) {
				formattedText = formattedText.replace("%2\$s", m_swapSymbol.orEmpty())
			}
			bundle.putString("sab.gt.activity.text", formattedText)
		}
		fragment.arguments = arguments
		fragment.show(parentFragmentManager, "DISCLAIMER")
	}

	/**
	 * Checks run in a fixed order: the derivative key, then a swap search, then the activity's
	 * returnOnExit flag, then isPredefined, and finally the build flavor. For example,
	 * returnOnExit true, isPredefined false and a standard build give
	 * IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD.
	 */
	fun layoutId(isPredefined: Boolean): String {
		if (arguments?.containsKey("sab.gt.selectcontract.required_derivative_sec_type") == true) {
			return "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
		}
		if (m_isSwapContractSearch) {
			if (AllowedFeatures.isNonStandardBuild()) {
				return "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP"
			} else {
				return "IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
			}
		}
		if ((activity as BaseQueryContractActivity).returnOnExit) {
			return if (isPredefined) {
				if (AllowedFeatures.isNonStandardBuild()) {
					"GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD"
				} else {
					"IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
				}
			} else {
				if (AllowedFeatures.isNonStandardBuild()) {
					"GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
				} else {
					"IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
				}
			}
		} else {
			return if (isPredefined) {
				if (AllowedFeatures.isNonStandardBuild()) {
					"GLOBAL_SEARCH_CONTRACTS_RECENT"
				} else {
					"IMPACT_SEARCH_CONTRACTS_RECENT"
				}
			} else {
				if (AllowedFeatures.isNonStandardBuild()) {
					"GLOBAL_SEARCH_CONTRACTS_INDUSTRY"
				} else {
					"IMPACT_SEARCH_CONTRACTS_INDUSTRY"
				}
			}
		}
	}

	override fun onQuoteSelected(record: Record) {
	}

	override fun allowIndustryFilter(): Boolean {
		return m_allowIndustryFilter
	}

	/**
	 * Returns without calling the listener when no subscription exists yet.
	 */
	override fun loadMore(focusedSymbol: String?, listener: ImpactQuotesPredefinedFragment.RecordsLoadListener) {
		val subscription =
			subscription ?: return
		subscription.fetchCompaniesFor(requireContext(), focusedSymbol, listener)
	}

	/**
	 * Wires up the header, the picker adapter, its selection listener and the footer, then chooses
	 * what to show first based on the subscription's state.
	 */
	override fun loadContracts(view: View) {
		val industriesHeader = view.findViewById<TextView>(R.id.industries_header)
		if (!m_allowIndustryFilter) {
			industriesHeader.visibility = View.GONE
		} else {
			industriesHeader.setText(if (AllowedFeatures.isNonStandardBuild()) {
				R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY
			} else {
				R.string.IMPACT_TOP_SCORES_BY_INDUSTRY
			})
		}

		// A non-blank fund family turns the header into a swap description with clickable links,
		// even when the industry filter is disabled. It also replaces the list area with a prompt
		// to enter search criteria.
		if (CoreUtils.isNotBlank(m_fundFamilyConidex)) {
			//Origin fund not selected, show proper no results message
			val messageId = if (m_isUsNativeFundSwap == true)
				R.string.IMPACT_SWAP_ORDER_DESCRIPTION_FUND
			else
				R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND
			industriesHeader.text = BaseUIUtil.getAnnotatedText(messageId, m_swapSymbol, this)
			industriesHeader.movementMethod = LinkMovementMethod.getInstance()
			industriesHeader.visibility = View.VISIBLE
			m_noResultsText.visibility = View.INVISIBLE
			m_noResultsMessage.visibility = View.VISIBLE
			m_noResultsMessage.setText(R.string.HSBC_PLEASE_ENTER_SEARCH_CRITERIA)
			m_listLoading.visibility = View.INVISIBLE
			m_recentHeader.visibility = View.INVISIBLE
		}

		m_industryRecyclerView = view.findViewById(R.id.industry_list)
		m_industriesFooterHolder = view.findViewById(R.id.industries_footer_holder)
		m_industriesFooter = view.findViewById(R.id.industries_footer)
		m_industryRecyclerView?.visibility = View.GONE
		val context = view.context
		m_industryAdapter = IndustryAdapter(context, if (m_swapConid != 0) 1 else 0)
		m_industryRecyclerView?.adapter = m_industryAdapter
		// Every selection change first removes the current child list. A cleared selection shows
		// cached recents if any exist, otherwise it reloads popular companies. A real selection
		// shows the disclaimer footer and requests that industry.
		m_industryAdapter?.setSelectionListener { adapter, _, _ ->
			val selectedIndustry = (adapter as IndustryAdapter).getSelectedItem()

			val contractSubscription =
				subscription as IndustrySearchSubscription
			removeContractListFragment()
			if (selectedIndustry == null) {
				if (contractSubscription.availableContracts.isNotEmpty()) {
					showRecents()
					// The selection is cleared before displaying the list so the child gets a null
					// industry code.
					contractSubscription.selectedIndustry = null
					this.displayContractListFragment(contractSubscription.getPopularCompanies(), true)
				} else {
					showPopular()
					contractSubscription.reloadPopularCompanies()
				}
			} else {
				showLoading(selectedIndustry)
				contractSubscription.selectIndustry(requireContext(), selectedIndustry.id)
			}
		}
		// The footer opens the disclaimer only once an industry is selected; a click before
		// industries arrive is logged and reported instead.
		m_industriesFooterHolder?.setOnClickListener {
			val industry = m_industryAdapter?.getSelectedItem()
			if (industry != null) {
				showDisclaimerBottomSheet(industry)
			} else {
				val message =
					"At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
				MessageUtils.logError(message)
				Analytics.e(Analytics.Event.EXCEPTION, NullPointerException(), message)
			}
		}
		val industrySubscription =
			getOrCreateSubscription() as IndustrySearchSubscription
		// Restores an earlier selection kept by the subscription. If the adapter cannot match the
		// code, it only scrolls to the top.
		if (industrySubscription.selectedIndustry != null) { // we already selected an industry, show list
			m_industryAdapter?.selectIndustryByCode(industrySubscription.selectedIndustry)
			val selectedIndustry =
				m_industryAdapter?.getSelectedItem()
			if (selectedIndustry != null) {
				showLoading(selectedIndustry)
				industrySubscription.selectIndustry(view.context, selectedIndustry.id)
			} else {
				(m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPosition(0)
			}
		} else if (m_swapConid != 0) {
			//for a swap the industry request waits until the industries are received.
		} else if (industrySubscription.availableContracts.isNotEmpty()) {
			m_industryAdapter?.clearSelection()
			showRecents()

			(m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPosition(0)
			this.displayContractListFragment(industrySubscription.getPopularCompanies(), true)
		} else {
			val arguments = arguments
			// A derivative-type search with no recents hides the app bar and starts no load.
			if (arguments?.containsKey("sab.gt.selectcontract.required_derivative_sec_type") == true) {
				val containerFrame = view.findViewById<View>(R.id.appBarLayout)
				containerFrame.visibility = View.GONE
			} else {
				//industry selection is not present, enabled, and we do not have Recents. Show Popular companies
				m_industryAdapter?.clearSelection()
				showPopular()
				industrySubscription.reloadPopularCompanies()
			}
		}
	}

	/**
	 * Sets the footer disclaimer text for the chosen industry, then lets the base class show its
	 * loading state.
	 */
	override fun showLoading(disclaimerData: IndustryAdapter.Industry) {
		m_industriesFooterHolder?.visibility = View.VISIBLE

		if (disclaimerData.id.contains(TopImpactCompaniesSwapRequest.prefix)) {
			if (AllowedFeatures.isNonStandardBuild()) {
				m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
			} else {
				m_industriesFooter?.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
			}
		} else {
			if (AllowedFeatures.isNonStandardBuild()) {
				m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
			} else {
				// The bold token is the swap symbol when this is a swap with a known symbol;
				// otherwise it is the industry name, which is also what gets formatted into the
				// template.
				var boldedTokenForDisclaimer = m_swapSymbol
				val textForDisclaimer = AndroidResources.getString(if (m_swapConid != 0 && boldedTokenForDisclaimer != null) {
					R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER
				} else {
					boldedTokenForDisclaimer = disclaimerData.name
					R.string.IMPACT_INDUSTRY_DISCLAIMER
				}).format(boldedTokenForDisclaimer)
				val disclaimerSpan = SpannableString(textForDisclaimer)
				// The first occurrence of the token is bolded; for example, "Results for %s" with
				// "Energy" gives "Results for Energy" and bolds characters 12 to 18.
				val boldedTokenStart = textForDisclaimer.indexOf(boldedTokenForDisclaimer, 0, false)
				disclaimerSpan.setSpan(StyleSpan(Typeface.BOLD),
					boldedTokenStart,
					boldedTokenStart + boldedTokenForDisclaimer.length,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE)
				m_industriesFooter?.text = disclaimerSpan
			}
		}
		super.showLoading(disclaimerData)
	}

	override fun industriesReceived(industries: ArrayList<IndustryAdapter.Industry>, industryCode: String?) {
		// Callers may deliver results off the main thread, so all view and adapter work is posted
		// to the UI thread.
		runOnUiThread {
			//Check if it's a swap, add pre-defined similar scanner.
			if (m_swapConid != 0) {
				val industryId = TopImpactCompaniesSwapRequest.keyFor(m_swapConid)
				val fakeIndustry =
					IndustryAdapter.Industry(industryId, AndroidResources.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol, "ind_similar")
				// The entry is prepended only when the list does not already hold one equal to it
				// under Industry's equals, which avoids duplicates on repeated deliveries.
				if (!industries.contains(fakeIndustry)) {
					industries.add(0, fakeIndustry)
				}
			}
			m_industryAdapter?.setIndustries(industries)
			m_industryRecyclerView?.visibility = View.VISIBLE
			val industrySubscription =
				getSubscription() as IndustrySearchSubscription
			// An explicit industry code takes priority. Without one, only a swap triggers an
			// automatic selection and request.
			if (industryCode != null) {
				m_industryAdapter?.selectIndustryByCode(industryCode)
			} else {
				val conid = m_swapConid
				if (conid != 0) {
					m_industryAdapter?.selectIndustryByCode(TopImpactCompaniesSwapRequest.keyFor(conid))
					showLoading(IndustryAdapter.Industry(TopImpactCompaniesSwapRequest.keyFor(m_swapConid),
						AndroidResources.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol,
						"ind_similar"))
					industrySubscription.selectIndustry(requireContext(),
						TopImpactCompaniesSwapRequest.keyFor(m_swapConid))
				}
			}

			// Scrolls the first selected row into view, 35dp from the top.
			val selectedPositions = m_industryAdapter?.selectedPositions
			if (selectedPositions?.isNotEmpty() == true) {
				(m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(selectedPositions[0],
					BaseUIUtil.dpToPx(35))
			}
		}
	}

	/**
	 * Logs right away, but posts the snackbar to the UI thread.
	 */
	override fun industriesError() {
		MessageUtils.logError("QuoteListContainerFragment - Could not load industries.")
		runOnUiThread { makeSnackbar(AndroidResources.getString(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES)) }
	}

	/**
	 * Clears the cached popular companies and shows the popular header with a spinner, but starts
	 * no reload here.
	 */
	override fun onAllQuotesInvalidated() {
		removeContractListFragment()
		showPopular()
		subscription?.clearPopularCompanies()
	}

	/**
	 * Only toggles views; the caller must start the matching load, as loadContracts and the
	 * selection listener do by calling reloadPopularCompanies.
	 */
	fun showPopular() {
		m_recentHeader.visibility = View.VISIBLE
		m_recentHeader.setText(R.string.IMPACT_POPULAR)
		m_noResults.visibility = View.GONE
		m_listLoading.visibility = View.VISIBLE
	}
}
