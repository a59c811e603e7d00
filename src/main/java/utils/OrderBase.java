package utils;

/**
 * An order as the list screens see it (orders.OrderRecord2, and the alerts that are kept the same
 * way): its kept state and its order id. RecordBase implements it; the id is the record's key
 * unless the record reads it otherwise (OrderRecord2.getOrderId).
 */
public interface OrderBase extends OrderState {

    default Long getOrderId() {
        Object key = getKey();
        return key instanceof Long ? (Long) key : null;
    }
}
