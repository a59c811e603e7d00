package jaltavio;

import app.contract2.ContractDescriptor;
import app.jaltavio.JaltaVioPanel;
import app.orders.ui.RefreshableList;

import java.util.List;
import app.shared.activity.base.BaseSubscription;
import orders.OrderRecord2;
import orders.OrdersListener;

/**
 * The live orders screen's subscription under the name OrdersFragment uses: the orders panel
 * ({@link JaltaVioPanel}, which already binds and unbinds OrdersFragment's table), with the
 * table under the name "refreshable list" and the two cancel callbacks by what they cancel.
 */
public class JaltaVioSubscription extends JaltaVioPanel {

    /** The orders table (the panel's table model). */
    public final RefreshableList refreshableList;

    public JaltaVioSubscription(ContractDescriptor contractDescriptor, BaseSubscription.SubscriptionKey key) {
        super(contractDescriptor, key);
        refreshableList = tableModel;
    }

    public RefreshableList getRefreshableList() {
        return tableModel;
    }

    /** Shows the orders of another contract (the panel's changeConid). */
    public void setContractDescriptor(ContractDescriptor contractDescriptor) {
        changeConid(contractDescriptor);
    }

    /** Opens an order that can't be cancelled: the contract details of the order (the panel's order dialog). */
    public void openOrder(OrderRecord2 order) {
        showOrderDialog(order);
    }

    /** For cancelling all orders of the list: a reply without a message refreshes the list. */
    public OrdersListener getCancelAllCallback() {
        return getCancelCallbackWithFallback();
    }

    /** For cancelling one order (or the account's orders): a reply message is shown. */
    public OrdersListener getCancelOrderCallback() {
        return getCancelCallback();
    }

    /** The order field ids (columns) the list requests as the settings stand (the panel's column list). */
    public static List getSavedOrderIds() {
        return buildColumnList();
    }

    /** Reloads the orders with the columns the list now requests (after the column chooser changed them). */
    public void reloadColumns() {
        requestRefresh();
    }
}
