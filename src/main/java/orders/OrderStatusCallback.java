/*
 * Status request callback; OrderSubscription's implementations return the subscription's current
 * order number from orderId.
 */
package orders;

import java.util.Map;

public interface OrderStatusCallback {
    void onError(String error);

    void onTimeout();

    void onStatus(Map statusField2sMap, Long lastChangeTime, Long messageTime, String lastExecText, String sizeAndFill);

    void onResponse(OrderStatus2 orderStatus);

    Long orderId();
}
