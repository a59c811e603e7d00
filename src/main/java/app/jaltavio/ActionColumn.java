/*
 * Defines the orders table's action column. Each order row shows a localized buy or sell label
 * derived from its status character, rows sort as strings, and cells are built as
 * ActionColumnHolder views, which also colour the text.
 */
package app.jaltavio;

import android.view.View;

import app.compat.AndroidResources;

import control.SecurityEventType;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;

import sab.gt.app.R;
import app.shared.ui.table.ColumnBase;

import app.sorting.ValueComparator;

public class ActionColumn extends TextColumn {
    public static final int ACTION_WEIGHT = AndroidResources.getInteger(R.integer.orders_action_column_weight);

    public ActionColumn() {
        super("o.ac", ACTION_WEIGHT, 5, AndroidResources.getString(R.string.ACTION));
        setSortOrder(ValueComparator.STRING_ORDER);
    }

    @Override
    public Integer[] getFieldIds() {
        // No market-data fields are requested; the label comes from the order's status character
        // alone.
        return new Integer[0];
    }

    @Override
    public String format(OrderRow order) {
        final Character status = order.getStatusChar();
        // Rows without a status character show empty text instead of a buy or sell label.
        if (status == null) {
            return "";
        }
        final SecurityEventType fwt = SecurityEventType.fromCode(status);
        return AndroidResources.getString(fwt.isBuy() ? R.string.BUY : R.string.SELL);
    }


    @Override
    public ColumnBase createCell(View parentView) {
        return new ActionColumnHolder(this, parentView, getIconRes(), getWeight(), parentView);
    }
}
