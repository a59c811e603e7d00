/*
 * Controller contract used by OrderEntryScreen and OrderSubmitter: it holds the working price,
 * supplies rules, messenger and dialogs, checks prices and transmits an order.
 */
package app.alrafen.ui;

import android.app.Dialog;

import orders.OrderRulesResponse;

import app.shared.activity.orders.OrderSubmitCallback;

public interface OrderEntryController {
    void transmitOrder(Long orderId, double selectedPrice);
    double getPrice();
    void setPrice(double price);
    Dialog createErrorDialog();
    Dialog createWarningDialog();
    OrderRulesResponse getOrderRules();
    void refresh();
    OrderSubmitCallback getMessenger();
    boolean isValidPrice(double val);
}
