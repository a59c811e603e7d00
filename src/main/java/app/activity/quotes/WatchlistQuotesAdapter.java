/*
 * Watchlist quote table adapter: a row click is handled as usual. When the row's record has a
 * non-blank key from getCurrencyOrPaxos, that key is also added to the subscription and a
 * placeholder row is clicked.
 */
package app.activity.quotes;

import control.Record;

import app.quotes.QuotePage;
import app.quotes.QuotesListener;
import app.quotes.QuotesTableRow;

import app.activity.base.ActivityHost;

import app.tablemodel.ListItem;

import text.CoreUtils;

public abstract class WatchlistQuotesAdapter extends QuotesAdapter {

    public WatchlistQuotesAdapter(ActivityHost activity, QuotePage page, boolean allowModification, QuotesListener listener, QuotesSubscription sub, String layoutName) {
        super(activity, page, allowModification, listener, sub, layoutName);
    }

    public WatchlistQuotesAdapter(ActivityHost host, QuotePage pageItem, boolean allowModification,
                                  QuotesListener fragment, QuotesSubscription quotesSubscription,
                                  int frozenColumnsCount, int frozenRowsCount, int frozenColumnsNotScroll,
                                  String layoutName) {
        super(host, pageItem, allowModification, fragment, quotesSubscription, frozenColumnsCount, frozenRowsCount, frozenColumnsNotScroll, layoutName);
    }

    /**
     * Handles the clicked row, then registers the record's key and clicks a placeholder row.
     */
    public void onRowSelected(QuotesTableRow row) {
        // Calls the base onRowClicked, not this class's override, which would loop back into
        // onRowSelected.
        super.onRowClicked(row);
        Record record = row.getRecord();
        // Rows without a record, or with a blank key, get only the normal click.
        if (record != null) {
            String key = record.getCurrencyOrPaxos();
            if (CoreUtils.isNotBlank(key)) {
                getSubscription().addKey(key);
                super.onRowClicked(createPlaceholderRow());
            }
        }

    }

    @Override
    public void onRowClicked(ListItem rowItem) {
        // Any item that is not a QuotesTableRow throws ClassCastException here.
        onRowSelected((QuotesTableRow) rowItem);
    }
}
