/*
 * Table model for the FYI notification list. It owns a NotificationListener that the FYI manager
 * calls back. That listener posts runnables here to insert, update or clear rows on the UI thread.
 * Rows are kept newest first, and one shared placeholder row sits at the end while the manager is
 * enabled. Every update removes the placeholder, changes rows and appends it again, because
 * removal only checks the last row and date-sorted inserts need rows with dates. The model also
 * holds the selected row key and an expand state.
 */
package app.shared.fyi;

import amc.table.ListState;

import app.fyi.FYIManager;
import app.fyi.FyiCallback;

import app.compat.AndroidResources;

import app.shared.ui.table.RecordTableModel;
import app.tablemodel.ItemVector;
import app.tablemodel.ListModelBase;
import app.shared.ui.table.TableAdapter;
import app.shared.ui.table.TableController;

import shared.app.BaseClient;

import res.StringIds;

import java.util.Date;

public class FyiListTableModel extends RecordTableModel {

    public enum EmptyStatus{
        LOADING, NO_NOTIFICATIONS
    }

    public FyiTableRow.FyiRowState getRowState() {
        return m_rowState;
    }

    public void setRowState(FyiTableRow.FyiRowState rowState) {
        m_rowState = rowState;
    }

    /**
     * Starts as CLOSED until setRowState changes it.
     */
    public FyiTableRow.FyiRowState m_rowState = FyiTableRow.FyiRowState.CLOSED;

    // key of the selected row
    public String m_selectedKey;
    /**
     * One listener per model. The same instance is registered and removed with the manager so that
     * removeListener matches what addListener stored.
     */
    public final FyiCallback fyiListener = new NotificationListener(this);

    /**
     * A single reused instance: adding it twice without removing it would put the same row in the
     * list twice.
     */
    public final FyiTableRow placeholderRow = new FyiTableRow();

    public FyiListTableModel() {
        this(null);
    }

    public FyiListTableModel(TableAdapter adapter) {
        super(adapter);
    }

    /**
     * These static helpers only forward to the instance methods and are what the runnables and
     * listener call.
     */
    public static String peekSelectedKey(FyiListTableModel model) {
        return model.m_selectedKey;
    }

    public static void insertRowSortedFor(FyiListTableModel model, FyiTableRow row) {
        model.insertRowSorted(row);
    }

    public static void addPlaceholderRowFor(FyiListTableModel model) {
        model.addPlaceholderRow();
    }

    public static void removePlaceholderRowFor(FyiListTableModel model) {
        model.removePlaceholderRow();
    }

    public static FYIManager notificationManagerOf() {
        return notificationManager();
    }

    @Override
    public String getModelName() {
        return "FyiListTableModel";
    }

    @Override
    public String getEmptyText() {
        return AndroidResources.getStringWithArgs(StringIds.fyi_empty_list,"${companyName}");
    }

    /**
     * Clears the rows on the UI thread, then registers the listener and asks the manager to load
     * more. The rows then come back through the listener's callbacks. Nothing happens beyond
     * clearing if there is no manager.
     */
    @Override
    public void onClose() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                clearItems();
            }
        });
        FYIManager fm = notificationManager();
        if (fm != null) {
            fm.addListener(fyiListener);
            fm.loadMoreIfNeeded();
        }
    }

    /**
     * Unregisters the listener before clearing, so no callback repopulates the rows being cleared.
     */
    @Override
    public void onRefresh() {
        final FYIManager fm = notificationManager();
        if (fm != null){
            fm.removeListener(fyiListener);
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                clearItems();
            }
        });

    }

    public static FYIManager notificationManager() {
        return BaseClient.getInstance().getFyiManager();
    }

    /**
     * Scans from the end for the first row whose date is after the new row's date, and inserts
     * after it. This keeps the newest first, and a new row goes before rows with the same date.
     * Example: with dates [5,3,1], date 4 goes in at index 1. Every row must have a non-null date.
     */
    public final void insertRowSorted(final FyiTableRow row) {
        final Date rowDate = row.getDate();
        // On an empty list i starts at -1, so the row goes in at index 0.
        int i = getItems().size() - 1;
        for (; i >= 0 && !rowDate.before(((FyiTableRow) getItems().get(i)).getDate()); --i)
            ;
        getItems().add(i + 1, row);
    }

    /**
     * Only adds when a manager exists and is enabled. It resets the layout to the list placeholder
     * each time, replacing any layout set by setPlaceholderState.
     */
    public final void addPlaceholderRow() {
        final FYIManager fm = notificationManager();
        if (fm != null && fm.isEnabled()) {
            placeholderRow.rowLayoutId = StringIds.fyi_list_placeholder;
            getItems().add(placeholderRow);
        }
    }

    public String getSelectedKey() {
        return m_selectedKey;
    }

    /** Tells the table that all rows may have changed. */
    public void notifyDataChanged() {
        fireEvent(ListModelBase.EVENT_ALL_CHANGED, 0);
    }

    public void setListState(ListState state, String errorText) {
        setState(state, errorText);
    }

    public void setSelectedKey(String selectedKey) {
        this.m_selectedKey = selectedKey;
    }

    /**
     * Only the last row is checked, so this works only while the placeholder is kept at the end.
     * If it isn't last, nothing is removed.
     */
    public final void removePlaceholderRow() {
        int i = getItems().size() - 1;
        if (i >= 0 && ((FyiTableRow) getItems().get(i)).isPlaceholder()) {
            getItems().removeElementAt(i);
        }
    }

    /**
     * Both states set the list state and, if a controller is attached, ask it to refresh. Each
     * case ends with its own break, so LOADING doesn't fall into NO_NOTIFICATIONS.
     */
    public void applyEmptyStatus(final EmptyStatus emptyStatus) {
        switch (emptyStatus) {
            case LOADING: {
                setListState(ListState.LOADING, null);
                if (getListener() != null) {
                    getListener().refresh();
                }
            }
            break;
            case NO_NOTIFICATIONS: {
                setListState(ListState.EMPTY, null);
                if (getListener() != null) {
                    getListener().refresh();
                }
            }
            break;
        }
    }

    /**
     * The layout id is stored even when no redraw happens, so it applies when the row is drawn
     * later. The id is reset by the next addPlaceholderRow.
     */
    public void setPlaceholderState(final int layoutId) {
        placeholderRow.rowLayoutId = layoutId;
        final TableController factory = getListener();
        final FYIManager fm = notificationManager();
        if (fm != null && fm.isEnabled() && factory != null) {
            factory.redrawRow(placeholderRow);
        }
    }


}
