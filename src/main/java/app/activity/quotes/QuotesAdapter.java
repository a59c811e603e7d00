/*
 * Adapts a quote page's rows to a RecyclerView table and keeps them in step with a
 * QuotesSubscription. In shared mode the adapter's rows and record handler belong to the
 * subscription, so the adapters of one page see the same rows. attachShared and detachShared hand
 * them over, and refreshView chains release, reload, re-sort and reattach. Sorting writes each
 * row's list index and saves the sort under the page name. saveState and restoreScroll keep the
 * scroll state and the expanded row across page changes, and a nested RowExpander supplies view
 * holders and turns row updates into redraws.
 */
package app.activity.quotes;


import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.client.Client;

import app.contract2.SecType;

import app.flags.MarketDataField;

import app.layouts.ColumnFactory;

import app.quotes.AbstractQuoteTable;
import app.quotes.QuotePage;
import app.quotes.QuotesListener;
import app.quotes.QuotesTableRow;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.columnchooser.WebAppColumn;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ItemFilter;
import app.shared.ui.table.RecordViewHolder;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.ColumnLayout;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

import text.CoreUtils;
import text.StatusMessage;

import utils.MessageUtils;

import app.watchlist.QuotePersistentItem;

public abstract class QuotesAdapter extends AbstractQuoteTable {

    /**
     * Either created for this adapter or taken from the subscription's page holder, decided once
     * in the constructor; attach and detach only hand this same handler around.
     */
    public final QuotesRecordHandler recordHandler;
    public final QuotesSubscription subscription;
    /** Rows and record handler are the subscription's (shared between the adapters of a page). */
    public boolean sharedMode;

    /**
     * Used by getQuoteItems to drop entries that fail isValidRow; each element is cast to
     * QuotePersistentItem, so the list must hold only those.
     */
    public static final ItemFilter ROW_FILTER = element -> isValidRow((QuotePersistentItem) element);

    /**
     * Picks the fake-row layout by page kind: scanner pages use scanner_row_fake and all others
     * quote_row_fake, while the row and header layouts are fixed.
     */
    public QuotesAdapter(ActivityHost fragment, QuotePage page, boolean sharedMode, QuotesListener listener, QuotesSubscription subscription, String overrideLayout) {
        this(fragment, page, sharedMode, listener, subscription,
                R.layout.quote_row, page.isScanner() ? R.layout.scanner_row_fake : R.layout.quote_row_fake,
                R.layout.table_header_row, overrideLayout);
    }

    public QuotesAdapter(ActivityHost fragment, QuotePage page, boolean sharedMode, QuotesListener listener, QuotesSubscription subscription, int rowLayoutId, int rowFakeLayoutId, int layoutId, String overrideLayout) {
        super(fragment, page, listener, rowLayoutId, rowFakeLayoutId, layoutId, ColumnFactory.findSharedLayout(page, overrideLayout));
        // Shared mode holds only when it is requested and the subscription already has a page
        // holder; otherwise this adapter builds its own handler and loads the page itself.
        this.sharedMode = sharedMode && subscription.getPageHolder() != null;
        this.subscription = subscription;

        if (!this.sharedMode) {
            recordHandler = new QuotesRecordHandler(this);
            reloadFrom(page);
        }
        else {
            // The existing holder is retargeted, so records it receives from now on are applied to
            // this adapter's rows.
            recordHandler = subscription.getPageHolder();
            recordHandler.setAdapter(this);
            // The rows are replaced by the subscription's rows, not merged, so rows built by the
            // base constructor do not remain.
            getRows().clear();
            getRows().addAll(subscription.getQuoteRows());
        }

        restoreSortOf(page);

        // This tests the argument, not the field. If shared mode was requested but no holder
        // existed, this adapter's new handler and rows are installed on the subscription here. In
        // either case the first expanded row is then selected and forced to update.
        if (sharedMode) {
            subscription.setPageHolder(recordHandler);
            subscription.setRows(getRows());
            getExpandLogic().selectFirstExpanded(getDisplayRows());
            String id = getExpandLogic().getExpandedId();
            if (CoreUtils.isNotEmpty(id)) getExpandLogic().forceUpdate(id, getRows());
        }
    }

    /**
     * Expands the only row when exactly one is visible, unless it is an aux (selected) row, which
     * is logged as an error, or it is highlighted or has no expander. It reads getRows().get(0),
     * so the visible row is taken to be the first entry of the row list.
     */
    public void expandSingleRowIfNecessary() {
        final int n = countVisible();
        if (n == 1) {
            ListItem row = (ListItem) getRows().get(0);
            if (row.isSelected()) {
                MessageUtils.logErrorWithCause("expandSingleRowIfNecessary of aux row!", new Exception());
                return;
            }
            if (!row.isHighlighted() && row.hasExpander()) {
                expandAt(0);
            }
        }
    }

    @Override
    public RowExpander createExpandLogic() {
        return new QuotesHolderFactory();
    }

    public static boolean isValidRow(QuotePersistentItem item) {
        // A row passes this first check only when the item and its row type are non-null and the
        // row type is not hidden; null items fail here, before getSecType is called.
        boolean tResult = item != null && item.getRowType() != null && !item.getRowType().isHidden();
        if (!tResult) return false;
        SecType type = SecType.fromCode(item.getSecType());
        return !SecType.isInEnabledTypes(type);
    }

    @Override
    public int getRowViewType(ListItem item) {
        return getRowType((QuotesTableRow) item);
    }

    @Override
    public List getQuoteItems(QuotePage page) {
        List result = super.getQuoteItems(page);
        // Items are filtered before they become rows, so entries rejected by ROW_FILTER never
        // reach the table.
        return BaseUIUtil.filterTableList(result, ROW_FILTER);
    }

    @Override
    public void reloadFrom(QuotePage page) {
        super.reloadFrom(page);
        // Unlike refreshRowsFromModel, which runs the base reload alone, this also notifies;
        // callers that sort and notify afterwards use that method instead.
        notifyChange();
    }

    @Override
    public void clearSortAndNotify() {
        super.clearSortAndNotify();
        // The saved sort for this page's name is dropped too, so a later restoreSortOf will not
        // bring it back.
        clearSortState(this.getPage().getName());
    }

    // view type 4 for rows with an expander, 3 for regular ones
    public int getRowType(QuotesTableRow tRow) {
        return tRow.hasExpander() ? 4 : 3;
    }

    public List getRawRows() {
        // Returns the base column ids without the additions made by the override of
        // collectColumnIds below; the record handler's short provider builds its field set from
        // this.
        return super.collectColumnIds();
    }

    public boolean hasActiveSort() {
        return sortModel != null && sortModel.isSorted();
    }

    public boolean isInstrumentColumn() {
        // A web-app sort column matches by description "INSTRUMENT", any other by key "q.sy"
        // (ContractColumn's key), both ignoring case; with no sort model or no sort column the
        // result is false.
        Column sortColumn = sortModel != null ? sortModel.getSortColumn() : null;
        if (sortColumn != null) {
            if (sortColumn instanceof WebAppColumn) {
                return MessageUtils.equalsIgnoreCaseSafe(sortColumn.getColumnDescription(), "INSTRUMENT");
            }
            return MessageUtils.equalsIgnoreCaseSafe("q.sy", sortColumn.getKey());
        }
        return false;
    }

    public void notifyLifecycle() {
        BaseActivity.lifecycleListener();
    }

    /** Rebuilds the rows from the page without notifying (the caller sorts and notifies). */
    public void refreshRowsFromModel() {
        super.reloadFrom(getPage());
    }

    /**
     * The page's column layout is the shown one again (page change): its columns are rebuilt (a new layout version),
     * so each holder redoes its cells on the next bind (updateColumns).
     */
    public void setColumnLayout(ColumnLayout layout) {
        // The layout is compared by identity with this adapter's table model, so an equal but
        // different layout object is logged and left unrebuilt.
        if (layout != getTableModel()) {
            MessageUtils.logWarning("QuotesAdapter.setColumnLayout: not this page's layout; ignored");
            return;
        }
        layout.rebuildAllColumns();
    }

    /** The page leaves the screen (its scroll state already saved): the expanded row, if any, is closed. */
    public void resetPosition() {
        if (RowExpander.isSet(expandLogic)) {
            expandLogic.resetExpansion(getDisplayRows());
        }
    }

    /** The (shared) column layout changed: rows are bound again, and each holder rebuilds its cells for the new layout version. */
    public void updateColumns() {
        refreshExpandableColumns();
        notifyDataSetChanged();
    }

    /** Rebuilds the rows from the page. */
    public void rebuildRows() {
        reloadFrom(getPage());
    }

    /** Shows the page's rows. */
    public void bindPage(QuotePage page) {
        reloadFrom(page);
    }

    public void setListener(QuotesListener listener) {
        applyListener(listener);
    }

    /** A click on a row item: the row click listener gets the row's position; a row not in the table is not clickable. */
    public void onRowClicked(ListItem row) {
        int position = getRows().indexOf(row);
        if (position >= 0) {
            onRowClick(position);
        } else {
            MessageUtils.logWarning("QuotesAdapter.onRowClicked ignored: the row is not in the table");
        }
    }

    /** The placeholder (add-quote) row: the table's own when it has one, else a new one (no persisted quote behind it). */
    public QuotesTableRow createPlaceholderRow() {
        for (Object row : getRows()) {
            if (row instanceof QuotesTableRow && ((QuotesTableRow) row).isPlaceholder()) {
                return (QuotesTableRow) row;
            }
        }
        return new QuotesTableRow(null);
    }

    /** A row's record changed: the row is redrawn (paced). */
    public void select(QuotesTableRow row) {
        redrawRow(row);
    }

    /** The page is the shown one: its table shares the subscription's rows and record handler. */
    public void activate() {
        attachShared();
    }

    /** The page is left: the table stops sharing, keeping the subscriptions for the next page. */
    public void deactivate() {
        detachShared(false);
    }

    /** The page is no longer shown: its rows stop reporting to the listener. */
    public void release() {
        resetRows();
    }

    /** The screen resumed: the shown page's table takes the subscription's page holder and rows again. */
    public void onResumed() {
        reattach();
    }

    /** A kept sort is applied only after the page has been shown (see applyDelayedSort). */
    public boolean isSortDelayed() {
        // Same result as hasActiveSort: any active sort counts as delayed until applyDelayedSort
        // runs.
        return hasActiveSort();
    }

    public void applyDelayedSort() {
        reapplySort();
        // Notifies once after the indexes are written, so the table is redrawn in the new order.
        notifyChange();
    }

    public void reapplySort() {
        // Rebuilds the rows without notifying, then reapplies an active sort, ascending when
        // direction() is 1; the caller is responsible for notifying.
        refreshRowsFromModel();
        if (hasActiveSort()) {
            applySort(sortModel.getSortColumn(), sortModel.direction() == 1);
        }
    }

    public void removeRow(QuotesTableRow row) {
        // The row leaves the subscription's page first and the displayed rows second, and only
        // then is the change notified.
        subscription.removeRowFromPage(pageSource, row);
        getDisplayRows().remove(row);
        notifyChange();
    }

    public void addRows(List result) {
        // Every item except the last is added silently: with three items the silent flags are
        // true, true, false.
        for (int i = 0; i < result.size(); i++) {
            QuotePersistentItem r = (QuotePersistentItem) result.get(i);
            addRow(r, i != result.size() - 1);
        }
    }

    public void restoreState(RecyclerView table) {
        QuotePage page = getPage();
        // The expanded row is restored before the layout manager's scroll state, which saveState
        // stored on the page; the table needs a layout manager set before this call.
        restoreScroll(table);
        table.getLayoutManager().onRestoreInstanceState(page.getScrollState());
    }

    public void addRow(QuotePersistentItem quoteItem) {
        addRow(quoteItem, false);
    }

    @SuppressWarnings("unchecked")
    public void addRow(QuotePersistentItem quoteItem, boolean silent) {
        // countMatching gives -1 only for an item not yet in the table, so adding a duplicate does
        // nothing.
        if (countMatching(quoteItem) == -1) {
            subscription.addRowToPage(pageSource, quoteItem, silent);
            notifyChange();
        }
    }

    public void saveState(RecyclerView table) {
        QuotePage page = getPage();
        page.setScrollState(table.getLayoutManager().onSaveInstanceState());
        // The page's "filter" is its expanded row's key (row index + sort key), restored by restoreScroll.
        page.setFilter(RowExpander.keyOf(getExpandLogic()));
    }

    public final void restoreScroll(RecyclerView table) {
        StatusMessage filter = getPage().getFilter();
        if (filter == null) {
            expandSingleRowIfNecessary();
        } else {
            getExpandLogic().expandByKey(getDisplayRows(), filter.getMessage(), filter.getCode());
        }
        table.requestLayout();
    }

    public final void applySort(Column col, Boolean dir) {
        // Each display row that is not an aux (selected) row gets its position in the current
        // order as its list index, and a null direction writes -1 instead. Example: display rows
        // A, aux B, C in ascending order give A=0 and C=1, and B keeps its old index. The sort is
        // then saved with the page name and column title.
        int index = 0;
        for (Object displayRow : getDisplayRows()) {
            QuotesTableRow tRow = (QuotesTableRow) displayRow;
            if (isRowSelected(tRow)) continue;
            QuotePersistentItem item = tRow.getSource();
            item.setListIndex(dir == null ? -1 : index++);
        }
        saveSort(getPage().getName(), col.getTitle(), dir);
    }

    public final void restoreSortOf(QuotePage page) {
        restoreSort(page.getName());
    }

    public void reattach() {
        // After a resume this puts this adapter's handler and rows back on the subscription, and
        // the loading flag follows sharedMode.
        subscription.setPageHolder(recordHandler);
        subscription.setRows(getRows());
        subscription.setLoading(sharedMode);
    }

    public void attachShared() {
        attachShared(true);
    }

    public final void attachShared(boolean subscribe) {
        // Does nothing when already shared. Otherwise this adapter's handler and rows go to the
        // subscription and the adapter is marked shared; with subscribe false, keep-subscriptions
        // is enabled before setShared(true).
        if (!sharedMode) {
            subscription.setPageHolder(recordHandler);
            List rowsCopy = getRows();
            subscription.setRows(rowsCopy);
            if (!subscribe) subscription.enableKeepSubscriptions();
            subscription.setShared(true);
            sharedMode = true;
            // the rows are the subscription's now: rows scrolled into view get subscribed (updateVisibleRows)
            markDirty();
        }
    }

    public boolean detachShared(boolean clear) {
        // Reverse of attachShared, returning whether anything was detached. With clear false,
        // keep-subscriptions is enabled only around setShared(false) and is cleared right after
        // it.
        if (sharedMode) {
            subscription.setPageHolder(recordHandler);
            List rowsCopy = getRows();
            subscription.setRows(rowsCopy);
            if (!clear) subscription.enableKeepSubscriptions();
            subscription.setShared(false);
            sharedMode = false;
            if (!clear) subscription.clearKeepSubscriptions();
            return true;
        }
        return false;
    }

    public void releaseShared() {
        releaseSharedIfActive(true);
        notifyChange();
    }

    public void releaseSharedIfActive(boolean unsubscribe) {
        if (sharedMode) {
            // unsubscribe becomes detachShared's clear flag, so false keeps the subscriptions
            // across the detach.
            detachShared(unsubscribe);
        }
    }

    @Override
    public void refreshView() {
        // Order matters: detach without dropping subscriptions, reload from the page, give the new
        // rows to the subscription, re-sort (which reloads the rows once more), then attach again
        // with subscription.
        releaseSharedIfActive(false);
        reloadFrom(getPage());
        subscription.setRows(getRows());
        reapplySort();
        attachShared();
    }

    @Override
    public boolean isPacedSortEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return "QuotesAdapter [page=" + pageSource + "]";
    }

    @Override
    public List collectColumnIds() {
        // Starts from the base ids. Two fields are removed when the client is not fully logged in,
        // FieldId49 is added for watchlist pages when future roll is on, and FieldId4 and FieldId6
        // are always appended.
        List result = super.collectColumnIds();
        if (!Client.getInstance().isFullyLoggedIn()) {
            result.remove(MarketDataField.FieldId54);
            result.remove(MarketDataField.FieldId57);
        }

        if (AppConfig.instance.getFutureRoll() && getPage().isWatchlist()) result.add(MarketDataField.FieldId49);
        result.add(MarketDataField.FieldId4);
        result.add(MarketDataField.FieldId6);
        return result;
    }

    @Override
    public boolean onItemAction(Column col, Boolean direction, boolean isPaced, boolean doNotNotifyUI) {
        // After the base handling the list indexes are written and the sort saved, and
        // pendingRefresh is set; the method returns true in every case.
        super.onItemAction(col, direction, isPaced, doNotNotifyUI);
        applySort(col, direction);
        pendingRefresh = true;
        return true;
    }

    public QuotesSubscription getSubscription() {
        return subscription;
    }

    /**
     * Row expander for this adapter: every holder, expanded or not, is a RecordViewHolder,
     * callbacks come from the adapter's subscription, and an updated row is redrawn through
     * select.
     */
    public class QuotesHolderFactory extends RowExpander {

        public void selectRow(QuotesTableRow row) {
            QuotesAdapter.this.select(row);
        }

        public ColumnBase createRowHolder(View v, QuotesTableRow row) {
            return new RecordViewHolder(v);
        }

        @Override
        public ColumnBase createHolder(View v, int viewType) {
            return new RecordViewHolder(v);
        }

        @Override
        public ColumnBase createExpanderHolder(View v, ListItem row) {
            return createRowHolder(v, (QuotesTableRow) row);
        }

        @Override
        public SubscriptionCallbacks getSubscription() {
            return subscription.getCallbacks();
        }

        @Override
        public void refresh() {
            QuotesAdapter.this.scheduleUpdate(true);
        }

        @Override
        public void onRowUpdated(ListItem item) {
            selectRow((QuotesTableRow) item);
        }
    }
}
