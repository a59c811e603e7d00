/*
 * Wraps an order type token so that toString gives the token's label, such as for display in a
 * list.
 */
package app.alrafen.ui;

import orders.OrderTypeToken;

public class OrderTypeItem {
    public OrderTypeToken orderType;

    public OrderTypeItem(OrderTypeToken orderType) {
        this.orderType = orderType;
    }

    public OrderTypeToken getOrderType() {
        return orderType;
    }

    @Override
    public String toString() {
        return orderType.getLabel();
    }
}
