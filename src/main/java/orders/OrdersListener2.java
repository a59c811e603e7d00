/*
 * Callback that gets either an error text or a list of orders with a simulation flag.
 */
package orders;

import java.util.List;

public interface OrdersListener2 {
    void onError(String errorText);

    void onOrders(List ordersList, boolean simulation);
}
