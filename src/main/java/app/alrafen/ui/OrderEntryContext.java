package app.alrafen.ui;

import orders.OrderRulesResponse;

import app.shared.activity.orders.OrderSubmitCallback;

/**
 * Host callbacks used by AlraFenOrderLogic for validation, messages and refresh.
 */
public interface OrderEntryContext {
    void refresh();
    OrderSubmitCallback getMessenger();
    boolean isValidPrice(double price);
    OrderRulesResponse getOrderRules();
    void refreshView();
}
