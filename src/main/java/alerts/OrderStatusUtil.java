/*
 * Compares order status strings: cancelled accepts two spellings, inactive ignores case, and a
 * null status gives false for both.
 */
package alerts;

import sab.gt.shared.orders.OrderStatus;

public abstract class OrderStatusUtil {

    public static boolean isCancelled(String orderStatusString) {
        return OrderStatus.CANCELLED.getId().equals(orderStatusString)
                || "Canceled".equals(orderStatusString);
    }

    public static boolean isInactive(String orderStatusString) {
        return OrderStatus.INACTIVE.getId().equalsIgnoreCase(orderStatusString);
    }
}
