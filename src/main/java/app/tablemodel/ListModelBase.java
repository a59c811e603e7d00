/*
 * Base for list table models. Rows live in the ItemVector of the holder given at construction, and
 * each access goes through the holder. The model keeps a load state with matching status text and
 * reports changes through the abstract fireEvent and fireMultiIndexEvent using the EVENT_* ids.
 * Subclasses supply those two methods, the model name and the loading, empty and error texts.
 */
package app.tablemodel;

import amc.table.ListState;

import text.Logger;

import utils.BaseLogger;
import utils.ObjectVector;

public abstract class ListModelBase {

    /**
     * Static and non-final, so a change affects every model whose getMaxSize is not overridden.
     */
    public static int MAX_SIZE = Integer.MAX_VALUE;
    /**
     * Sent as the id to fireEvent. The index is -1 after a full clear, the removed position after
     * removeItem, the row for EVENT_ROW_CHANGED, and the row count for EVENT_ALL_CHANGED.
     */
    public static int EVENT_CLEARED = 0;
    public static int EVENT_ALL_CHANGED = 1;
    public static int EVENT_ROW_CHANGED = 2;
    public static int EVENT_ROW_ADDED = 3;

    public final ItemListHolder holder;
    public String statusText = "";
    public final Logger eventSource;
    public ListState state = ListState.LOADING;
    public int lastIndex = 0;

    public ListModelBase(ItemListHolder holder) {
        this.holder = holder;
        // getModelName is overridden code that runs here, before the subclass constructor body and
        // field initialisers, so an override must not rely on subclass fields. The logger name is
        // that model name plus "@" plus this object's hash code.
        this.eventSource = new BaseLogger(getModelName() + "@" + hashCode());
    }

    /**
     * Passes the whole vector to copyFrom on the current items, then sends one EVENT_ALL_CHANGED,
     * not one event per row.
     */
    public void addItem(ObjectVector items) {
        getItems().copyFrom(items);
        refreshAll();
    }

    public String getStatusText() {
        return statusText;
    }

    public abstract void fireEvent(int id, int index);

    public abstract void fireMultiIndexEvent(int[] indexes);

    public void refreshRow(int index) {
        fireEvent(EVENT_ROW_CHANGED, index);
    }

    public void refreshRows(int[] indexes) {
        fireMultiIndexEvent(indexes);
    }

    public void refreshAll() {
        // The index slot carries the current row count. For example, with 5 rows, listeners get id
        // 1 and index 5.
        fireEvent(EVENT_ALL_CHANGED, getCount());
    }

    public int getCount() {
        return getItems().size();
    }

    public ListState getState() {
        return state;
    }

    /**
     * A non-null errText always becomes the status text, whatever the state. For example,
     * setState(LOADED, "x") shows "x". With null, the text comes from the state.
     */
    public void setState(ListState state, final String errText) {
        this.state = state;
        if (errText != null) {
            this.statusText = errText;
        } else {
            String statusText = "";
            // A state with no case here leaves the status text empty.
            switch (state) {
                case LOADING:
                    statusText = getLoadingText();
                    break;
                case EMPTY:
                    statusText = getEmptyText();
                    break;
                case LOADED:
                    statusText = "";
                    break;
                case ERROR:
                    statusText = getErrorText();
                    break;
            }

            this.statusText = statusText;
        }
    }

    public abstract String getErrorText();
    public abstract String getLoadingText();

    public Logger getEventSource() {
        return eventSource;
    }

    public abstract String getModelName();

    public int getMaxSize() {
        return MAX_SIZE;
    }

    public abstract String getEmptyText();

    public void onAttach() {
    }

    public void clearItems() {
        getItems().removeAllElements();
        // -1 marks a full clear. removeItem sends the same id with a real index.
        fireEvent(EVENT_CLEARED, -1);
    }

    public void removeItem(int indexOfObject) {
        // An index out of range, negatives included, is ignored and no event is sent.
        if (indexOfObject < getCount() && indexOfObject >= 0) {
            getItems().removeElementAt(indexOfObject);
            fireEvent(EVENT_CLEARED, indexOfObject);
        }
    }

    public ItemVector getItems() {
        return holder.getItems();
    }

    public ItemListHolder getHolder() {
        return holder;
    }

    public void onClose() {
    }

    public boolean isValid() {
        return true;
    }

    public void onRefresh() {
    }
}
