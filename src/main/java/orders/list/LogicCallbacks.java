package orders.list;

import app.tablemodel.ListItem;

import utils.OrderBase;

/**
 * Supplied by the hosting screen: UI-thread execution, error display, and building or reusing
 * rows.
 */
public interface LogicCallbacks {

    void runOnUi(Runnable runnable);

    void showError(String message);

    /** The row of the order: old reused or a new one (the list screens' row factory). */
    ListItem createRow(OrderBase order, ListItem old);

}
