package app.shared.activity.orders;

import control.Control;
import control.Record;
import text.CoreUtils;

/**
 * Gives the order screens the record an order refers to: the order record key (the record's
 * ORDER_KEY field) is the key of the order's contract among the live records.
 */
public final class OrdersManager {

    private static final OrdersManager INSTANCE = new OrdersManager();

    private OrdersManager() {
    }

    public static OrdersManager instance() {
        return INSTANCE;
    }

    /** The live record for the order record key (created on first use), or null without a key. */
    public Record fetchRecord(String orderRecordKey) {
        return CoreUtils.isNotEmpty(orderRecordKey) ? Control.getInstance().getRecord(orderRecordKey) : null;
    }
}
