/*
 * Scanner quote table adapter: the scanner fragment's row adapter, minus one column.
 */
package app.activity.quotes;

import app.flags.MarketDataField;

import java.util.List;

import app.quotes.QuotePage;
import app.quotes.QuotesListener;

import app.activity.base.ActivityHost;

public class ScannerQuotesAdapter extends BaseRegularQuotesFragment.QuotesRowAdapter {

	public ScannerQuotesAdapter(QuotesFromScannerFragment tableOwner, ActivityHost host, QuotePage pageItem,
								boolean readOnly, QuotesListener listener, QuotesSubscription quotesSubscription,
								String layoutName) {
		tableOwner.super(host, pageItem, readOnly, listener, quotesSubscription, layoutName);
	}

	/**
	 * Column ids without the column that the scanner does not show.
	 *
	 * @return - column IDs collection.
	 */
	@Override
	public List collectColumnIds() {
		List<Integer> colIDs = super.collectColumnIds();
		// Integer.valueOf makes this remove(Object) rather than remove(int index), so the matching
		// column id is removed, and a list without it is left unchanged.
		colIDs.remove(Integer.valueOf(MarketDataField.SCANNER_EXCLUDED.intValue()));
		return colIDs;
	}
}
