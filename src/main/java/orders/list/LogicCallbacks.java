package orders.list;

import app.tablemodel.ListItem;

import utils.OrderState;

/**
 * Supplied by the hosting screen: UI-thread execution, error display, and building or reusing
 * rows.
 */
public interface LogicCallbacks {

    void runOnUi(Runnable runnable);

    void showError(String message);

    ListItem resolve(OrderState order, ListItem old);

}
