/*
 * Quotes fragment for a search result page: its title is the current page's label, its
 * subscription is a search subscription restored from the fragment arguments, and tabs are hidden
 * on each resume.
 */
package app.activity.quotes;

import androidx.recyclerview.widget.RecyclerView;

import control.Control;

import app.quotes.QuotesTableRow;

import app.shared.activity.base.BaseSubscription;

public class QuotesSearchFragment extends BaseRegularQuotesFragment<QuotesSearchSubscription> {

	public QuotesSearchFragment() {
	}

	@Override
	public String getTitle() {
		return pageTracker().getPageLabel(pageTracker().getCurrentPage());
	}


	@Override
	public void onListItemClick(int position, RecyclerView.Adapter adapter) {
		QuotesTableRow row = (QuotesTableRow) ((QuotesAdapter)adapter).getSortedRow(position);
		// While the cache manager is available, a click on a row that is already selected is
		// swallowed; every other click goes to the base handling.
		if (!Control.getInstance().getCacheManager().isAvailable() || !row.isSelected()) {
			super.onListItemClick(position, adapter);
		}
	}

	@Override
	public QuotesSearchSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
		QuotesSearchSubscription quotesSubscription = new QuotesSearchSubscription(createSubscriptionKey(), layoutType());
		quotesSubscription.restoreFromBundle(getArguments());
		return quotesSubscription;
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		hideTabs();
	}
}
