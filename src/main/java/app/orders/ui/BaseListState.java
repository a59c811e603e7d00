package app.orders.ui;

import account.Account;
import app.compat.AndroidResources;
import app.tablemodel.ListItem;
import orders.OrderRecord2;
import orders.list.OrderListBase;
import res.StringIds2;
import utils.OrderBase;

public abstract class BaseListState extends BaseOrderRow {

    public boolean started = false;
    @Override
    public String getEmptyText() {
        return AndroidResources.getString(StringIds2.emptyOrders);
    }
    @Override
    public void showError(String message) {
    }

    @Override
    public void onClose() {
        super.onClose();
        started = true;
    }

    @Override
    public void onRefresh() {
        ((OrderListBase) getOrdersLogic()).setPendingRequest(null);
        super.onRefresh();
        started = false;
    }

    @Override
    public orders.list.OrderRow createRow(OrderBase order, ListItem o2) {
        return new OrderRow((OrderRecord2) order, (orders.list.OrderRow) o2);
    }

    public void reset() {
        OrderListBase list = (OrderListBase) getOrdersLogic();
        // Refreshes the logic directly and marks the list not started, without going through
        // onRefresh.
        list.refresh();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The orders logic of the list (the listener set by the list). */
    public orders.list.AbstractOrdersLogic getLogic() {
        return getOrdersLogic();
    }

    /** Subscribes the list's orders (onClose) unless it is started already. */
    public void start() {
        if (!started) {
            onClose();
        }
    }

    /** Unsubscribes the list's orders (onRefresh) when it is started. */
    public void stop() {
        if (started) {
            onRefresh();
        }
    }

    public void subscribe() {
        start();
    }

    public void unsubscribe() {
        stop();
    }

    /** Stops the list for good: its orders are unsubscribed. */
    public void release() {
        stop();
    }

    public long getStableKey() {
        // Fixed key passed to the logic created in RefreshableList.createModel.
        return 1811995909164895L;
    }
    public String getSearchText() {return null;}

    public void setAccount(Account account) {
        ((OrderListBase) getOrdersLogic()).setPendingRequest(account);
        // Storing the account then calling onClose subscribes and marks the list started.
        onClose();
    }
}
