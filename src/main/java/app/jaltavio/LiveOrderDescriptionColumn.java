package app.jaltavio;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;

/**
 * Extra cell of a live order row: the order's description text (side, size, type, price).
 */
public class LiveOrderDescriptionColumn extends TextColumn {

    public LiveOrderDescriptionColumn() {
        super("o.ds", 100, 3, "");
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[0];
    }

    @Override
    public String format(OrderRow row) {
        // The row summary is the order text; it is empty when the row has no order.
        return String.valueOf(row.getSummary(null));
    }
}
