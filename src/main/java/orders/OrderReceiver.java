/*
 * Callback that gets either an error text or an OrderBundle.
 */
package orders;

public interface OrderReceiver {
    void onError(String errorText);

    void onOrder(OrderBundle orderBundle);
}
