/*
 * Receives refresh, close, order results with their ids, token and message map, and message text;
 * showMessage defaults to setMessageState.
 */
package app.shared.activity.orders;

import java.util.Map;

public interface OrderMessageListener {

    void onRefresh();

    void onClose();

    void onOrderResult(Map messageMap, Long orderId, Long clientOrderId, String orderToken, String id);

    void setMessageState(String message);

    default void showMessage(String msg) {
        setMessageState(msg);
    }
}
