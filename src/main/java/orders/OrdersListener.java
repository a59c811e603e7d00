/*
 * Receives an OrderError response, or a plain error text.
 */
package orders;

public interface OrdersListener {
    void onResponse(OrderError orderError);

    void onError(String error);
}
