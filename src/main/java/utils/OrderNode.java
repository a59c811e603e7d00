package utils;

/**
 * Access to order ids and status of an order entry.
 */
public interface OrderNode {
    Long[] getOrderIds();

    Long orderId();

    boolean isValid();

    void setStatus(int type);

    Long getLong();

    Long getLongValue();

    void setOrderIds(Long[] longOrderId);
}
