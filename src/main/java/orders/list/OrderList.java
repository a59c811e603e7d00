package orders.list;

import java.util.List;

import account.Account;
import app.contract2.ContractDescriptor;
import app.flags.BitMask;
import control.Control;
import fix.message.ApiMessage;
import orders.LiveOrderStatusFilterFlagType;
import orders.OrderBundle;
import orders.OrderMessage;
import orders.OrderReceiver;
import orders.OrdersCommand;
import orders.OrdersListener2;
import orders.OrdersStatusFilter;

/**
 * Loads one order list from the server: sends the order list request ("l") and feeds the replies
 * and later updates into its model, which reports them to the listener.
 */
public class OrderList implements OrderReceiver {

    public final OrderListModel model = new OrderListModel();
    /** The market data fields the rows show (sent as the panel flags). */
    public List fieldIds;
    /** Order statuses kept visible (sent as the status flags); null for all. */
    public LiveOrderStatusFilterFlagType statusFlags;
    /** Only the orders under this parent order; null for all. */
    public Long parentOrderId;
    public String subscriptionId;
    public OrdersCommand command;

    public OrderListModel getModel() {
        return model;
    }

    /**
     * Sends the request for the account's orders, replacing a previous one of this list. The sort
     * type is the list's own (rows are sorted by the list logic), so it is not sent.
     */
    public void load(Account account, ContractDescriptor contract, OrdersStatusFilter statusFilter, String searchText,
                     long orderMask, OrdersListener2 listener, int sortType, String listKey, Boolean flagType,
                     boolean filterFlag, Integer maxOrders) {
        unsubscribe();
        model.setListener(listener);
        model.resetCache();
        ApiMessage request = OrderMessage.createOrderMessage(
                account != null ? account.getAccountId() : "",
                contract, parentOrderId, statusFilter, searchText, orderMask,
                fieldIds != null ? BitMask.fromIds(fieldIds) : BitMask.EMPTY,
                listKey, null, statusFlags, flagType, maxOrders, null, Boolean.valueOf(filterFlag));
        command = new OrdersCommand(this);
        Control control = Control.getInstance();
        control.setCommand(command);
        subscriptionId = control.sendMessage(request, command);
    }

    /**
     * Stops handling the updates of the last request (its reply handler and the dispatcher's
     * orders processor are dropped).
     */
    public void unsubscribe() {
        Control control = Control.getInstance();
        if (subscriptionId != null) {
            control.forwardToDispatcher(subscriptionId);
            subscriptionId = null;
        }
        if (command != null) {
            // The dispatcher keeps one orders processor: it is cleared only while it is this list's.
            com.connection.connect.Connection connection = control.getConnection();
            if (connection != null && connection.getDispatcher() != null
                    && connection.getDispatcher().ordersProcessor == command) {
                control.unsetCommand(command);
            }
            command = null;
        }
        model.setListener(null);
    }

    @Override
    public void onOrder(OrderBundle orderBundle) {
        model.onUpdate(orderBundle);
    }

    @Override
    public void onError(String errorText) {
        OrdersListener2 listener = model.getListener();
        if (listener != null) {
            listener.onError(errorText);
        }
    }
}
