/*
 * Tracks which row of a list is expanded, keyed by a StatusMessage that pairs the row's position
 * with its sort key, and drives the subscription that feeds that row's data. expandRow collapses
 * the previous row, highlights and subscribes the new one through the subclass's
 * SubscriptionCallbacks, then calls refresh. collapse reverses this by dismissing the row's cell
 * style and unsubscribing. Lookups try the stored position first and fall back to a scan by sort
 * key, so a key still finds its row after rows move. Data that arrives for the expanded row is
 * applied on the UI thread by applyExpanderData.
 */
package app.shared.ui.table;

import android.view.View;

import control.Control;

import java.util.Iterator;
import java.util.List;

import app.requests.RequestCallback;

import app.shared.activity.base.ExpandedRowSubscription;
import app.shared.activity.base.SubscriptionCallbacks;

import app.tablemodel.ListItem;

import text.CoreUtils;
import text.StatusMessage;

import utils.MessageUtils;

public abstract class RowExpander {
    /**
     * Null-object expander: it creates no holders, never expands, and ignores refresh and data;
     * isSet treats it the same as null.
     */
    public static final RowExpander NONE = new RowExpander() {

        @Override
        public ExpandedRowSubscription getSubscription() {
            return null;
        }

        @Override
        public ColumnBase createHolder(View row, int columnKey) {
            return null;
        }

        @Override
        public ColumnBase createExpanderHolder(View row, ListItem expander) {
            return null;
        }

        @Override
        public boolean expandAt(int position, List items) {
            return false;
        }

        @Override
        public void refresh() {
        }

        @Override
        public void applyExpanderData(RequestCallback callback, List row, ActivityHost host) {
        }
    };
    /**
     * The code holds the row index and the message holds the sort key; null means no row is
     * expanded, or that the key must be rebuilt from highlighted rows.
     */
    public StatusMessage expandedKey;

    public static boolean isSet(RowExpander rowExpander) {
        return rowExpander != null && rowExpander != NONE;
    }

    public StatusMessage getExpandedKey() {
        return expandedKey;
    }

    public String getExpandedId() {
        return expandedKey == null ? null : expandedKey.getMessage();
    }

    public abstract ColumnBase createHolder(View row, int columnKey);

    public abstract ColumnBase createExpanderHolder(View convertView, ListItem row);

    public void expandByKey(List items, String key, int rowIndex) {
        // An out-of-range index goes straight to a search by key. If that search finds nothing,
        // expandedKey becomes null and no row expands; a match is expanded with force.
        ListItem row =
                rowIndex >= 0 && rowIndex < items.size() ? (ListItem) items.get(rowIndex) : null;
        if (row != null) {
            expandedKey = new StatusMessage(rowIndex, key);
            expandRow(expandedKey.getCode(), items, true);
        } else {
            findRowByKey(key, items, true);
            if (expandedKey != null) {
                expandRow(expandedKey.getCode(), items, true);
            }
        }
    }

    public boolean expandAt(int itemPosition, List items) {
        return expandRow(itemPosition, items, false);
    }

    public final boolean expandRow(int itemPosition, List items, boolean force) {
        // Rebuilds expandedKey from highlighted rows when it is null, so the comparison below sees
        // the row already shown as expanded.
        ensureExpandedKey(items);
        ListItem item = (ListItem) items.get(itemPosition);
        String itemKey = item.getSortKey();
        // A selected row is refused with a logged error, and the method returns false.
        if (item.isSelected()) {
            MessageUtils.logErrorWithCause("Attempt to expand aux row!", new Exception());
            return false;
        } else {
            StatusMessage newExpandedKey = new StatusMessage(itemPosition, itemKey);
            StatusMessage oldExpandedKey = expandedKey;
            // Without force, a key equal to the current one, as judged by CoreUtils.objectsEqual,
            // returns false and changes nothing; force re-expands the same row.
            if (!force && CoreUtils.objectsEqual(oldExpandedKey, newExpandedKey)) {
                return false;
            } else {
                // The old row is collapsed first, which also clears expandedKey, and only then is
                // the new key stored.
                collapse(items, oldExpandedKey);
                item.setHighlighted(true);
                expandedKey = newExpandedKey;
                SubscriptionCallbacks cb = getSubscription();
                if (cb != null) {
                    // The subscribe flag is the highlight that was just set, so this call
                    // subscribes.
                    applyState(itemKey, cb.createSubscriber(item), item.isHighlighted());
                }
                refresh();
                return true;
            }
        }
    }

    public final void applyState(String sortKeySubscriber, Object subscriber, boolean subscribe) {
        applyExpandState(sortKeySubscriber, subscriber, subscribe, false);
    }

    public final void applyExpandState(String sortKeySubscriber, Object subscriber, boolean subscribe,
                    boolean force) {
        SubscriptionCallbacks cb = getSubscription();
        // Needs both a subscription and a non-empty sort key; otherwise it only logs an error.
        if (cb != null && !CoreUtils.isEmpty(sortKeySubscriber)) {
            Object key = cb.resolveKey(sortKeySubscriber);
            if (subscribe) {
                cb.subscribeWith(key, subscriber);
            } else {
                cb.unsubscribeWithFlag(key, force);
            }
        } else {
            MessageUtils.logError("Row expand while subscription or key not defined!");
        }
    }

    public void collapseAll(List items) {
        SubscriptionCallbacks subscription = getSubscription();
        // Unsubscribes the subscription's current key with force, then clears the highlight on
        // every row; unlike collapse, it does not dismiss cell styles.
        subscription.unsubscribeWithFlag(subscription.currentKey(), true);

        Iterator<ListItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            ListItem item = iterator.next();
            if (item.isHighlighted()) {
                item.setHighlighted(false);
            }
        }
        expandedKey = null;
        refresh();
    }

    public abstract void refresh();

    public final ListItem ensureExpandedKey(List items) {
        if (expandedKey == null) {
            int size = items.size();

            // Takes the first highlighted row that has a non-null sort key and skips highlighted
            // rows whose key is null. It returns that row, or null when a key already existed or
            // no such row is found.
            for (int i = 0; i < size; ++i) {
                ListItem item = (ListItem) items.get(i);
                if (item.isHighlighted()) {
                    String sortKey = item.getSortKey();
                    if (sortKey != null) {
                        expandedKey = new StatusMessage(i, sortKey);
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final void collapse(List items, StatusMessage oldExpandedKey) {
        if (oldExpandedKey != null) {
            ListItem oldItem = findRowForKey(oldExpandedKey, items);
            if (oldItem != null) {
                oldItem.setHighlighted(false);
                RequestCallback built = oldItem.getCellStyle();
                if (built != null) {
                    built.dismiss();
                }

                oldItem.setCellStyle(null);
                // Filtered rows skip the unsubscribe step, but their highlight and style are still
                // cleared.
                if (!oldItem.isFiltered()) {
                    applyState(oldExpandedKey.getMessage(), null, false);
                }
            }
            // Cleared even when the old row is no longer in the list.
            expandedKey = null;
        }
    }

    public void onRowUpdated(ListItem row) {
    }

    public final ListItem findRowForKey(StatusMessage key, List items) {
        if (key == null) {
            return null;
        } else {
            // Fast path: the stored position is used only if its row's sort key still matches.
            // Otherwise the list is scanned, and the scan also rewrites expandedKey to the row's
            // new position, or to null.
            if (key.getCode() < items.size()) {
                ListItem item = (ListItem) items.get(key.getCode());
                if (CoreUtils.stringsEqual(item.getSortKey(), key.getMessage())) {
                    return item;
                }
            }

            return this.findRowByKey(key.getMessage(), items, true);
        }
    }

    public boolean isExpandable(int itemPosition, List items) {
        ensureExpandedKey(items);
        ListItem item = (ListItem) items.get(itemPosition);
        String sortKey = item.getSortKey();
        return CoreUtils.isNotBlank(sortKey);
    }

    public void resetExpansion(List items) {
        ensureExpandedKey(items);
        collapse(items, expandedKey);
        refresh();
    }

    public void applyExpanderData(RequestCallback build, List items,
                    ActivityHost activity) {
        // The expanded key is read when the runnable runs, not when it is posted, so the data is
        // matched against whichever row is expanded at that moment.
        activity.activity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                StatusMessage locExpandedKey = keyOf(RowExpander.this);
                if (locExpandedKey != null) {
                    ListItem row = findRow(RowExpander.this, locExpandedKey, items);
                    // Data is applied only when the row is still highlighted and the callback
                    // matches the row's value.
                    if (row != null && row.isHighlighted() && build.matches(row.getValue())) {
                        // A row without an expander whose data arrives late is collapsed instead of
                        // being styled.
                        if (row.hasExpander()) {
                            row.setCellStyle(build);
                        } else {
                            MessageUtils.logWarning(
                                            "couldBeExpanded comes with delay - delayed collapse of expanded row");
                            collapseRow(RowExpander.this, items, locExpandedKey);
                        }
                        onRowUpdated(row);
                        // These logs are written only while Control reports a global pause.
                        if (Control.isGlobalPaused()) {
                            MessageUtils.logWithFlag(
                                            "Expander updated" + build.getMessage(), true);
                        }
                    } else {
                        if (Control.isGlobalPaused()) {
                            MessageUtils.logWarning(
                                            "Failed to apply expander data ROW not found! loc"
                                                            + locExpandedKey + build.getMessage());
                        }
                    }
                } else {
                    if (Control.isGlobalPaused()) {
                        MessageUtils.logWarning("Expand logic ignore update loc == null!"
                                        + build.getTitle());
                    }
                }
            }
        });
    }

    public static StatusMessage keyOf(RowExpander rowExpander) {
        return rowExpander.expandedKey;
    }

    public static ListItem findRow(RowExpander rowExpander, StatusMessage locExpandedKey,
                    List items) {
        return rowExpander.findRowForKey(locExpandedKey, items);
    }

    public static void collapseRow(RowExpander rowExpander, List items,
                    StatusMessage locExpandedKey) {
        rowExpander.collapse(items, locExpandedKey);
    }

    public final ListItem findRowByKey(String key, List items, boolean exclusive) {
        for (int i = 0, size = items.size(); i < size; ++i) {
            // Stops at the first row whose sort key equals key. With exclusive set, the match's
            // index becomes expandedKey even when that row is selected, and in that case null is
            // returned.
            if (CoreUtils.stringsEqual(((ListItem) items.get(i)).getSortKey(), key)) {

                if (exclusive) {
                    expandedKey = new StatusMessage(i, key);
                }
                ListItem row = (ListItem) items.get(i);
                return row.isSelected() ? null : row;
            }
        }
        if (exclusive) {
            expandedKey = null;
        }
        return null;
    }

    public void forceUpdate(String id, List rows) {
        SubscriptionCallbacks cb = getSubscription();
        if (cb == null) {
            MessageUtils.logError("Row force update while subscription not defined!");
        } else if (id == null) {
            MessageUtils.logError("Row force update while key not defined!");
        } else {
            Object key = cb.resolveKey(id);
            // Points expandedKey at the row with this id, or clears it, before telling the
            // subscription that the key was unsubscribed.
            findRowByKey(id, rows, true);
            cb.onUnsubscribed(key);
        }
    }

    public abstract SubscriptionCallbacks getSubscription();

    public ListItem getExpandedRow(List rows) {
        return findRowForKey(expandedKey, rows);
    }

    public void selectFirstExpanded(List items) {
        // Unlike ensureExpandedKey, this overwrites any existing key and accepts a null sort key
        // from the first highlighted row.
        for (int i = 0; i < items.size(); i++) {
            ListItem row = (ListItem) items.get(i);
            if (row.isHighlighted()) {
                expandedKey = new StatusMessage(i, row.getSortKey());
                break;
            }
        }
    }
}
