package app.shared.ui.table;

import android.app.Activity;

import app.tablemodel.ListItem;

/**
 * adapter to handle ui calls
 */
public interface TableController {


    /**
     * Position refers to a row index in the table.
     */
    boolean isExpandableAt(int position);

    RecordTableModel getRoot();

    Activity activity();

    void showMessage(String s, int group);

    void applyExpandedRowData(TableCell adapter);

    /** New data of the expanded row (its chart and values) arrived: the same hook as applyExpandedRowData. */
    default void updateCell(TableCell cell) {
        applyExpandedRowData(cell);
    }

    void release();

    void onPositionChanged(int position);

    boolean expandAt(int position);

    void clearSelection();

    void onResume();

    /** The model was cleared (EVENT_CLEARED): by default handled as every row changing (onResume). */
    default void notifyInvalidated() {
        onResume();
    }

    /**
     * Marks an operation identified by id as pending or done. The runnable is associated with that
     * state.
     */
    void setPending(boolean b, int id, Runnable o);

    void scrollToPosition(int where);

    void redrawRow(ListItem item);

    void refresh();

    /**
     * notify that the data set changed
     */
    void notifyDataSetChanged();

    void notifyChange();

    /**
     * sets the column ids being displayed in this table
     * @param ids
     */
    void setColumnIds(int[] ids);

    void reload();
}
