/*
 * Callbacks through which a table reports an item action, asks whether a row is selected and
 * requests a refresh.
 */
package app.shared.ui.table;

import app.tablemodel.ListItem;

/**
 * listener
 */
public interface TableListener {

    boolean onItemAction(Column adapter, Boolean selectablle, boolean useTwoColumns, boolean allowNoSelection);

    boolean isRowSelected(ListItem item);


    void onRefresh();
}
