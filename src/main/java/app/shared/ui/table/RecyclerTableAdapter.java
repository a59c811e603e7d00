/*
 * Connects a fixed-column table adapter to a RecordTableModel. reload makes the adapter the
 * model's listener and refreshes the model. release detaches it and keeps a copy of the items, so
 * getItems still has rows to serve. The model's callbacks (row changes, sort changes, expanded-row
 * data, pending state and position changes) become redraws, expansion updates or scrolls, with UI
 * work posted through runOnHostUiThread. Scrolling goes to the activity only when it implements
 * RowScroller.
 */
package app.shared.ui.table;

import android.widget.TextView;

import app.tablemodel.ItemVector;
import app.tablemodel.ListItem;
import utils.MessageUtils;

import java.util.List;

public abstract class RecyclerTableAdapter extends BaseFixedColumnTableRowAdapter implements TableController {

    /**
     * The given model, or one built by createController when the argument is null.
     */
    public final RecordTableModel expander;
    public final ActivityHost host3;
    public boolean attached;
    public TextView headerView;
    public final RowScroller scrollHost;
    public ItemVector fallbackItems = new ItemVector();

    /** The table's host as a TableContext (a screen-specific host), or null when the host is a plain one. */
    public TableContext getHostView() {
        return host instanceof TableContext ? (TableContext) host : null;
    }

    public RecyclerTableAdapter(ActivityHost activity, RecordTableModel tableModel, int headerLayout, int baseId, int layoutId, ColumnLayout columnLayout) {
        super(activity, headerLayout, baseId, layoutId, columnLayout);
        // NO_OP marks a host that cannot scroll; onPositionChanged checks for it and then skips
        // posting.
        this.scrollHost = activity instanceof RowScroller
                ? (RowScroller) activity
                : RowScroller.NO_OP;
        host3 = activity;
        expander = tableModel == null ? createController(this) : tableModel;
    }

    public abstract RecordTableModel createController(RecyclerTableAdapter adapter);

    public ActivityHost getHost() {
        return host3;
    }

    public ItemVector getItems() {
        return isActive() ? expander.getItems() : fallbackItems;
    }

    public boolean isActive() {
        // Needs both the attached flag and the model still pointing back at this adapter; if
        // another adapter takes the listener, this one becomes inactive.
        return attached && expander.getListener() == this;
    }

    public void onExpandChanged(boolean isExpanded, int tradeType, Runnable action) {}

    @Override
    public void refresh() { }

    public final void notifyItemsChanged() {
        // Collapses every row of the current items through expandLogic.
        expandLogic.collapseAll(getItems());
    }


    public final void onExpandChangedOnUi(boolean isExpanded, int position, Runnable action) {
        onExpandChanged(isExpanded, position, action);
    }

    public final void scrollTo(int pos) {
        scrollHost.scrollTo(pos);
    }

    public void runOnUi(Runnable body) {
        expander.runOnUi(body);
    }

    @Override
    public void setPending(boolean isPending, int tradeType, Runnable action) {
        // The tradeType argument arrives in onExpandChangedOnUi as its position parameter.
        runOnHostUiThread(() -> onExpandChangedOnUi(isPending, tradeType, action));
    }

    public void bindHeaderView(TextView headerView) {
        this.headerView = headerView;
        headerView.setText(expander.getStatusText());
    }

    @Override
    public RecordTableModel getRoot() {
        return expander;
    }

    @Override
    public void onPositionChanged(int position) {
        if (scrollHost == RowScroller.NO_OP)
            return;

        runOnHostUiThread(() -> scrollTo(position));
    }

    @Override
    public void clearSelection() {
        // Runs only when an expander is set; if the post fails, a warning is logged and nothing is
        // retried.
        if (RowExpander.isSet(expandLogic) && !runOnHostUiThread(this::notifyItemsChanged)) {
            MessageUtils.logWarning("BaseFixedColumnTableModelAdapter.fireExpandedKeyDeleted() runOnUiThread failed. on " + this);
        }
    }

    /** The expanded row's data arrived (TableController's hook): it is applied to the expanded row. */
    @Override
    public void applyExpandedRowData(TableCell expander) {
        expandLogic.applyExpanderData(expander, getDisplayRows(), host3);
    }

    public List getRows() {
        return getItems();
    }

    /** A row changed (TableController's row-changed hook, as RecordTableModel fires it): it is redrawn. */
    @Override
    public void scrollToPosition(int tradeType) {
        // The int is used as an index into getDisplayRows.
        super.redrawRow((ListItem) getDisplayRows().get(tradeType));
    }

    @Override
    public void reload() {
        // Both the flag and the listener are set before refreshAll, so getItems already reads from
        // the model during the refresh.
        attached = true;
        expander.setListener(this);
        expander.refreshAll();
        MessageUtils.logWithFlag("Table model bind done", true);
    }

    @Override
    public void onBeforeRefresh() {
        if (headerView != null)
            headerView.setText(expander.getStatusText());
    }

    @Override
    public void notifySortChanged(String sort) {
        if (RowExpander.isSet(expandLogic))
            expandLogic.forceUpdate(sort, getItems());
    }

    @Override
    public void release() {
        // The copy must be taken before attached is cleared, because getItems returns the model's
        // items only while isActive holds.
        if (isActive()) {
            fallbackItems.clear();
            fallbackItems.copyFrom(getItems());
        }
        attached = false;
        // Unhooks only itself; if another adapter has since become the listener, that one stays.
        if (expander.getListener() == this)
            expander.setListener(null);
        MessageUtils.logWithFlag("Table model unbind done", true);
    }

    @Override
    public void onResume() {
        super.notifyChange();
    }

    @Override
    public void setColumnIds(int[] columnIds) {
        // Each id is treated as a row index and redrawn through scrollToPosition.
        for (int columnId : columnIds) {
            scrollToPosition(columnId);
        }
    }

    @Override
    public void redrawRow(ListItem tradeType) {
        super.redrawRow(tradeType);
    }
}
