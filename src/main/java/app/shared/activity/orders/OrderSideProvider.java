/*
 * Supplies an order's side as a char and receives order-type updates.
 */
package app.shared.activity.orders;

import orders.OrderType;

public interface OrderSideProvider {
   char side();

   void onOrderUpdated(OrderType orderType, boolean changed);
}
