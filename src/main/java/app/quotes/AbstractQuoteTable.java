/*
 * Base adapter for one quote page's fixed-column table. reloadFrom rebuilds the row list from the
 * page's quotes, carrying over each quote's earlier visibility, then appends the shared summary
 * row and resorts. Rows share the adapter's listener; applyListener replaces it on every row and
 * resetRows detaches it. notifyChange refreshes through the base class and tells the listener only
 * once markDirty has been called.
 */
package app.quotes;

import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.compat.AndroidResources;
import res.DimenRes;
import res.ViewIds;
import app.activity.base.ActivityHost;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.ColumnLayout;
import text.CoreUtils;
import app.user.WatchlistUtils;
import utils.MessageUtils;
import app.watchlist.QuotePersistentItem;

public abstract class AbstractQuoteTable extends BaseFixedColumnTableRowAdapter implements QuotesAdapter {
    /**
     * One summary row object reused across reloads; addSummaryRow, and so reloadFrom, append it
     * after the data rows.
     */
    public final FakeQuoteRow summaryRow = new FakeQuoteRow();
    public final QuotesListener listener;
    public final QuotePage pageSource;
    /**
     * Set by markDirty and not reset in this class, so once set every notifyChange also calls
     * listener.onChanged().
     */
    public boolean dirty;

    public AbstractQuoteTable(ActivityHost activityHost, QuotePage page, QuotesListener listener, int headerId, int footerId, int fakeColumnLayout, ColumnLayout layout) {
        super(new app.shared.ui.table.ActivityHost.BaseActivityHost(activityHost), headerId, footerId, fakeColumnLayout, layout);
        this.pageSource = page;
        this.listener = listener;
    }

    /**
     * The width one column of the page's table takes: the fixed column width, also the table's horizontal scroll step
     * (PageSwiper gives the page's FixedColumnTableLayoutManager this value); a page type with other widths overrides it.
     */
    public int getColumnWidth() {
        return AndroidResources.getDimensionPixels(DimenRes.fixedColumnWidth);
    }

    public int countVisible() {
        int out = 0;
        for (QuotesTableRow r: (List<QuotesTableRow>) getRows()) {
            if (!r.isPlaceholder()) out++;
        }
        return out;
    }

    public void addSummaryRow() {
        getRows().add(summaryRow);
    }

    /**
     * Matches by identity (==), not equals; returns null when no row holds this exact Record.
     */
    public QuotesTableRow findRowByRecord(Record readf) {
        for (QuotesTableRow r: (List<QuotesTableRow>) getRows()) {
            if (r.record() == readf) return r;
        }
        return null;
    }

    public FakeQuoteRow getSummaryRow() {
        return summaryRow;
    }

    /**
     * Builds a watchlist matcher for the item and gives findRowIndex a predicate that rejects
     * placeholder rows and tests each row's quote; the result is whatever findRowIndex returns for
     * that predicate.
     */
    public int countMatching(QuotePersistentItem qpi) {
        Predicate<QuotePersistentItem> matcher = WatchlistUtils.matcherFor(qpi);
        return findRowIndex((Object item) -> matchesFilter(matcher, (QuotesTableRow)item));
    }

    public static boolean matchesFilter(Predicate<QuotePersistentItem> matcher, QuotesTableRow r) {
        if (r.isPlaceholder()) return false;
        QuotePersistentItem td = r.getQuote();
        return matcher.test(td);
    }

    public List getQuoteItems(QuotePage page) {
        return page.getQuotes();
    }

    public void reloadFrom(QuotePage page) {
        List rows = getRows();
        // The old rows are snapshotted before clearing because the loop below looks up each
        // quote's earlier row in them; a null row list gives an empty snapshot.
        List<QuotesTableRow> staleRows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        if (!MessageUtils.isEmptyCollection(rows)) {
            rows.clear();
        }
        for (QuotePersistentItem td: (List<QuotePersistentItem>)getQuoteItems(page)) {
            QuotesTableRow fresh = new QuotesTableRow(td);
            fresh.setListener(listener);
            // keep the visibility of the row previously shown for the same quote
            for (QuotesTableRow stale: staleRows) {
                // Quote equality picks the old row and the first match wins, so duplicate quotes
                // all take the visibility of the earliest matching old row.
                if (CoreUtils.objectsEqual(td, stale.getQuote())) {
                    fresh.setVisible(stale.getVisible());
                    break;
                }
            }
            rows.add(fresh);
        }
        // The summary row is added after every quote row but before resorting, so its final
        // position depends on resortRows.
        addSummaryRow();
        resortRows();
    }

    public void applyListener(QuotesListener listener) {
        for (QuotesTableRow row: (List<QuotesTableRow>)getRows()) {
            row.setListener(listener);
        }
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }

    @Override
    public QuotePage getPage() {
        return pageSource;
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        if (isDirty()) {
            listener.onChanged();
        }
    }

    public void resetRows() {
        for (QuotesTableRow row: (List<QuotesTableRow>)getRows()) {
            row.clearListener();
        }
    }

    @Override
    public int getColumnContainerId() {
        return ViewIds.columns_container;
    }    
}
