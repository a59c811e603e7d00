/*
 * Base for quotes screens that show one page at a time. A page swiper with swiping turned off
 * holds the current page's table, and the subscription's page tracker decides which page that is.
 * On the first resume the fragment connects a row listener to the subscription and builds the
 * swiper. A page switch saves, deactivates and releases the old table, then binds, activates,
 * restores and sorts the new one. A raised reload flag on the subscription makes refreshIfNeeded
 * rebuild the pages, and subclasses supply the adapter and the progress bar handling.
 */
package app.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import app.client.SubscriptionManager;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;

import app.activity.base.BaseActivity;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.ui.PageHost;
import app.shared.ui.PageSwiper;
import app.shared.ui.TwsToolbar;
import app.shared.ui.table.DividerItemDecoration2;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.TableCell;
import app.shared.util.AccessibilityUtils;
import app.shared.util.RequestCodes;
import app.shared.util.TradeUtils;

import text.CoreUtils;

import utils.DirtyTrackingList;
import utils.MessageUtils;

import app.watchlist.QuotePersistentItem;

/**
 * Quotes fragment that shows a single quotes page without swiping between pages.
 *
 * @param <T> - specific subscription.
 */
abstract public class SimpleQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> implements RootContainerActivity.RootFragment {
	/**
	 * Null until the first onResumeGuarded; several methods treat null as meaning no page is shown
	 * yet.
	 */
	private QuotesPageSwiper m_pageSwiper;
	public SimpleQuotesFragment() {
		// The constructor only logs, and only while the control is globally paused.
		if (Control.isGlobalPaused()) {
			MessageUtils.logDebug("SimpleQuotesFragment()");
		}
	}


	@Override
	public abstract QuotesAdapter createQuotesAdapter(QuotePage page, boolean readOnly);

	@Override
	public Activity activity() {
		return getActivity();
	}

	@Override
	public abstract void hideProgressBar();

	@Override
	public abstract void showProgressBar();

	@Override
	public boolean allowThreeDotMenu() {
		return false;
	}

	public DividerItemDecoration2 divider() {
		return new DividerItemDecoration2(getContext());
	}

	@Override
	public QuotesPageSwiper pageSwiper() {
		return m_pageSwiper;
	}

	/**
	 * Prepares the page view holder for rendering.
	 */
	@Override
	public PageSwiper.PageViewHolder createPageViewHolder(app.quotes.AbstractQuoteTable adapter) {
		final View view = getLayoutInflater().inflate(R.layout.simple_quote_page, null, false);
		final OneWayScrollPaceableRecyclerView recyclerView = (OneWayScrollPaceableRecyclerView) view.findViewById(R.id.quotes_list);
		// The pages of this fragment are built by createQuotesAdapter, so their tables are QuotesAdapters.
		return new QuotesPageViewHolder((QuotesAdapter) adapter, view, recyclerView, divider());
	}

	/**
	 * Whether the subscription key gets the activity's key as its parent.
	 */
	public boolean createSpecificSubscriptionKey() {
		return true;
	}

	@Override
	public final BaseSubscription.SubscriptionKey createSubscriptionKey() {
		// By default the quotes key gets the activity's key as its parent; an activity that is not
		// a BaseActivity, or no activity, gives a null parent.
		if(createSpecificSubscriptionKey()) {
			BaseSubscription.SubscriptionKey parent = null;
			Activity activity = this.getActivity();
			if (activity instanceof BaseActivity) {
				parent = ((BaseActivity) activity).createSubscriptionKey();
			}
			return SubscriptionManager.quotesKey().withParent(parent);
		} else {
			return super.createSubscriptionKey();
		}
	}

	@Override
	public T createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
		// Unchecked cast: it holds only when T is QuotesSubscription itself. A subclass bound to a
		// narrower type has to override this, or using the result as that type fails with
		// ClassCastException.
		return  (T) new QuotesSubscription(key, layoutType());
	}

	public RecyclerView.OnScrollListener quotePageScrollListener() {
		return null;
	}

	@Override
	public void refreshIfNeeded(boolean isUpdating) {
		final QuotesSubscription quotesSubscription = quotesSubscription();
		// This runs only once for each raised reload flag, because the flag is cleared first.
		// Pages and the page holder are dropped before the swiper refresh, so the swiper rebuilds
		// from the reset subscription, and the current page is restored afterwards. The swiper is
		// used without a null check, so this expects onResumeGuarded to have run.
		if (quotesSubscription.getReloadNeeded()) {
			quotesSubscription.setReloadNeeded(false);
			quotesSubscription.resetPages();
			quotesSubscription.setPageHolder(null);
			m_pageSwiper.refresh();
			quotesSubscription.resetState();
			checkDataAvailability();
			restoreCurrentPage();
			ignoreInitialTabIndex(isUpdating);
		}
	}

	@Override
	public boolean needMarketDataAvailabilityUpdates() {
		return false;
	}

	@Override
	public void onPageContentChanged(String[] symbolsArr) {
		// Reorders the page's quotes to match symbolsArr by temp id, looping over a copy so that
		// the live list can be edited. Items with a blank temp id keep their place; an item whose
		// temp id is not in symbolsArr is removed. Example: with quotes [A:x, B:blank, C:y] and
		// symbols [y, x], A is removed and reinserted at 1, giving [B, A, C]; B stays; C is
		// removed and reinserted at 0, giving [C, B, A]. Each index applies to the list as it
		// stands at that step.
		DirtyTrackingList<QuotePersistentItem> origins = getCurrentAdapter().getPage().getQuotes();
		List<QuotePersistentItem> originItems = new ArrayList<QuotePersistentItem>(origins);
		List<String> symbols = Arrays.asList(symbolsArr);
		for (QuotePersistentItem item : originItems) {
			String tempId = item.getTempId();
			if (CoreUtils.isNotBlank(tempId)) {
				origins.remove(item);
			}
			int idx = CoreUtils.isNotBlank(tempId) ? symbols.indexOf(tempId) : -1;
			if(idx >= 0){
				origins.add(idx, item);
			}
		}
		// The new order is persisted before the view is redrawn.
		pageTracker().savePages();
		getCurrentAdapter().refreshView();
	}

	@Override
	public QuotesAdapter getCurrentAdapter() {
		QuotesAdapter result = null;
		// Null until the swiper exists and has a current page holder; the holder's data is the
		// page's adapter.
		if (m_pageSwiper != null) {
			PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
			if (holder != null) {
				result = (QuotesAdapter) holder.getData();
			}
		}
		return result;
	}

	@Override
	public QuotesAdapter getIQuotesAdapter() {
		return getCurrentAdapter();
	}

	@Override
	public void doPageSortOnFirstLayout() {
		if (m_pageSwiper != null) {
			m_pageSwiper.sortCurrentPage();
		}
	}

	@Override
	public void onResumeGuarded() {
		boolean firstAttach = false;
		// Only the first resume builds the listener and the swiper. If the subscription is still
		// loading, its existing fragment holder is reused and pointed at this fragment rather than
		// replaced, so a load that started earlier reports to the current fragment.
		if (m_pageSwiper == null) {
			firstAttach = true;
			QuotesSubscription subscription = quotesSubscription();
			if (!subscription.getLoading()) {
				m_tableRowListener = new QuotesDataListener(this);
				subscription.setFragmentHolder(m_tableRowListener);
			} else {
				m_tableRowListener = subscription.getFragmentHolder();
				m_tableRowListener.setFragment(this);
			}
			m_pageSwiper = new QuotesPageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper));
		}
		restoreCurrentPage();
		super.onResumeGuarded();
		// The first-layout sort is requested only once; doPageSortOnFirstLayout then sorts the
		// current page.
		if (firstAttach) {
			requestPageSortOnFirstLayout();
		}
	}

	/**
	 * Restores the current page's adapter state into its recycler.
	 */
	@Override
	public void restoreCurrentPage() {
		PageSwiper.PageViewHolder holder = getCurrPageControlHolder();
		if (holder != null) {
			// getCurrentAdapter reads the same holder, so it is non-null here.
			getCurrentAdapter().restoreState(holder.getRecycler());
		}
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		setActivityResult(requestCode, resultCode, data);
	}

	@Override
	public QuotesPageTracker pageTracker() {
		// Null while there is no subscription; currentPageIndex dereferences the result without a
		// check.
		return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
	}

	@Override
	public PageSwiper.PageViewHolder getCurrPageControlHolder() {
		return m_pageSwiper != null ? m_pageSwiper.getCurrentPageViewHolder() : null;
	}

	@Override
	public int currentPageIndex() {
		return pageTracker().getCurrentIndex();
	}

	@Override
	public int resolveIndex(PageSwiper.PageIndex target) {
		// With swiping off, every target resolves to the tracker's current index, so a switch
		// reselects the current page.
		return currentPageIndex();
	}

	@Override
	public boolean allowGlobalSearch() {
		return false;
	}

	@Override
	public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
		// When the screen was opened in root, the root navigation icon is used; otherwise a back
		// arrow.
		return isNavigationRoot() ? TwsToolbar.rootNavigationType() : TwsToolbar.NavDefaultDrawable.BACK;
	}

	@Override
	public boolean isPrivacyModeToggleEnabled() {
		return true;
	}

	@Override
	public boolean startSearch(Activity activity) {
		// The picked contract arrives in onActivityResultGuarded under REQUEST_CONTRACT_SEARCH and
		// is passed to setActivityResult.
		startActivityForResult(app.shared.util.SelectContractIntents.newSelectContractIntent(activity), RequestCodes.REQUEST_CONTRACT_SEARCH);
		return true;
	}

	@Override
	public boolean isNavigationRoot() {
		return getBaseActivity() != null ? getBaseActivity().openInRoot() : false;
	}

	@Override
	public void addRowClicked() {
		QuotePage page = pageTracker().getCurrentPage();
		// Adding is offered only on watchlist pages, and only if the page has quotes or the
		// subscription still needs subscribing; an empty watchlist that needs no subscription does
		// nothing.
		if (page.isWatchlist() && (!page.getQuotes().isEmpty() || ((QuotesSubscription) getSubscription()).isSubscribeNeeded())) {
			onAddQuote();
		}
	}

	@Override
	public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab) {
		// do nothing
	}

	@Override
	public void contractRowClicked(QuotesTableRow tableRow, QuotesAdapter adapter, int index) {
		Record record = tableRow.getRecord();
		if (record != null) {
			((QuotesSubscription) getSubscription()).openRecordDialog(getActivity(), record, () -> {
				openContractDetails(adapter, tableRow, includeAllContractsInQd());
			});
		} else {
			MessageUtils.logError("SimpleQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
		}
	}

	@Override
	public void onExpandedRowDataUpdate(TableCell owner) {

	}

	/**
	 * Single-page swiper: swiping and looping are off and indicators are not updated, while the
	 * switch hooks hand the table over between pages.
	 */
	public class QuotesPageSwiper extends PageSwiper {
		public QuotesPageSwiper(PageHost host, ViewFlipper flipper) {
			super(host, flipper, true);
		}

		private void sortPage(QuotesAdapter adapter) {
			// A delayed sort is posted 600 ms later on the current holder's recycler and is
			// skipped when there is no current holder; otherwise the sort runs at once.
			if (adapter.isSortDelayed()) {
				PageSwiper.PageViewHolder holder = m_pageSwiper.getCurrentPageViewHolder();
				if (holder != null) {
					holder.getRecycler().postDelayed(() -> adapter.applyDelayedSort(), 600L);
				}
			} else {
				adapter.applySort();
			}
		}

		public void sortCurrentPage() {
			PageSwiper.PageViewHolder holder = getCurrentPageViewHolder();
			if (holder != null) {
				sortPage((QuotesAdapter) holder.getData());
			}
		}

		public void updateIndicators() {
		}

		public boolean isSwipeEnabled() {
			return false;
		}

		public boolean isLooped() {
			return false;
		}

		/** Pages are not swiped here, so there is no previous or next page to show. */
		@Override
		public boolean canShowPrevious() {
			return isSwipeEnabled();
		}

		@Override
		public boolean canShowNext() {
			return isSwipeEnabled();
		}

		/** Nothing of this fragment changes when the page animation starts. */
		@Override
		public void onSwitchStart() {
		}

		@Override
		public void onSwitchComplete(PageSwiper.PageIndex target) {
			// Order matters here. The tracker's page is selected before the holder is read, and
			// initFromTracker builds the holder if there is none. The adapter is then bound, given
			// the row listener and activated. Its layout manager is activated before the scroll
			// state is restored, so the restore acts on a live layout. Sorting and the
			// subscription's page-change notice come last.
			int resolveIndex = SimpleQuotesFragment.this.resolveIndex(target);
			SimpleQuotesFragment.this.pageTracker().selectPage(resolveIndex);
			PageSwiper.PageViewHolder holder = getCurrentPageViewHolder();
			if (holder == null) {
				initFromTracker();
				holder = getCurrentPageViewHolder();
			}
			QuotesAdapter adapter = (QuotesAdapter) holder.getData();
			adapter.bindPage(adapter.getPage());
			adapter.setListener(SimpleQuotesFragment.this.m_tableRowListener);
			adapter.activate();
			SimpleQuotesFragment.this.checkDataAvailability();
			RecyclerView view = holder.getRecycler();
			FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) view.getLayoutManager();
			layoutManager.setActive(true);
			adapter.restoreState(view);
			layoutManager.setScrollPending(false);
			sortPage(adapter);
			SimpleQuotesFragment.this.quotesSubscription().onPageChanged();
		}

		@Override
		public void onSwitchPrepare(PageSwiper.PageIndex target) {
			if (SimpleQuotesFragment.this.pageTracker() != null) {
				// Mirror of onSwitchComplete: the scroll state is saved before the adapter is
				// deactivated and released, and then its layout manager is turned off. Without a
				// page tracker nothing is saved and only a log line is written.
				PageSwiper.PageViewHolder holder = getCurrentPageViewHolder();
				if (holder != null) {
					QuotesAdapter adapter = (QuotesAdapter) holder.getData();
					adapter.saveState(holder.getRecycler());
					adapter.deactivate();
					adapter.release();
					((FixedColumnTableLayoutManager) holder.getRecycler().getLayoutManager()).setActive(false);
				}
			} else {
				MessageUtils.log("onBeforeChange with no current page");
			}
		}
	}

	public class QuotesPageViewHolder extends PageSwiper.PageViewHolder {
		public final OneWayScrollPaceableRecyclerView recyclerView;

		public final VerticalScrollListener scrollListener;

		public QuotesPageViewHolder(QuotesAdapter data, View view, OneWayScrollPaceableRecyclerView recyclerView, DividerItemDecoration2 divider) {
			super(data, view, recyclerView);
			this.recyclerView = recyclerView;
			recyclerView.addItemDecoration(divider);
			recyclerView.setItemAnimator(null);
			// allow vertical scrolling for all pages
			recyclerView.allowHorizontalScroll(false);
			recyclerView.setOnRowClickListener(SimpleQuotesFragment.this.m_listItemClick);
			// Kept in a field so that onRecycle can remove this exact listener.
			scrollListener = SimpleQuotesFragment.this.new VerticalScrollListener();
			recyclerView.addOnScrollListener(scrollListener);
			// An extra scroll listener is added when quotePageScrollListener supplies one; by
			// default it supplies none.
			if (SimpleQuotesFragment.this.quotePageScrollListener() != null) {
				recyclerView.addOnScrollListener(SimpleQuotesFragment.this.quotePageScrollListener());
			}
			// Tags the page view with its recycler so that the recycler can be found from the
			// view.
			view.setTag(recyclerView);
			AccessibilityUtils.postDefaultDelegate(recyclerView);
		}

		@Override
		public void onRecycle() {
			super.onRecycle();
			final OneWayScrollPaceableRecyclerView rview = getRecycler();
			// Unhooks the row click and vertical scroll listeners that the constructor added.
			rview.setOnRowClickListener(null);
			rview.removeOnScrollListener(scrollListener);
		}

		@Override
		public void onRelease() {
			super.onRelease();
			// After the base release, the scroll listener updates its visible rows for this
			// recycler.
			scrollListener.updateVisibleRows(recyclerView, true);
		}
	}

}
