package orders.list;

import alerts.Alert;

import orders.OrderRecord2;

/**
 * An order row whose record is also an Alert. The cast fails if a record of another kind is
 * passed.
 */
public class LiveOrder extends OrderRow {

    public final Alert alert;

    public LiveOrder(OrderRecord2 order, OrderRow oldRow) {
        super(order, oldRow);
        alert = (Alert) order;
    }

    /** A placeholder (auxiliary) row: it carries no alert record. */
    public boolean isAuxiliary() {
        return alert == null;
    }

    public Alert getLiveOrder() {
        return alert;
    }

    public Long getRawId() {
        // Assumes order ids for alerts are Longs.
        return (Long) alert.getOrderId();
    }

    public String getNegationPrefix() {
        Boolean negated = alert.getNegated();
        return negated != null && negated.booleanValue() ? "!" : "";
    }

    public String getTicker() {
        return alert.getTicker();
    }
}
