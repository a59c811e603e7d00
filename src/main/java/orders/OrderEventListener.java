/*
 * Receives the events that OrderEventForwarder produces from one order request.
 */
package orders;

public interface OrderEventListener {
    void onResult(String errorText, OrderFailResponse orderFailResponse);

    void onEnd();

    void onOrder(OrderSubmitMessage orderSubmitMessage);

    void onOrderStatus(OrderRecord record);
}
