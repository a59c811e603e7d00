/*
 * Defines the orders table's fill-price column. It requests the FILL_PRICE field, shows the
 * order's average fill price text and sorts rows numerically. Its cells are FillPriceHolder views
 * that decorate that text.
 */
package app.jaltavio;

import android.view.View;

import app.compat.AndroidResources;

import app.flags.MarketDataField;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;

import sab.gt.app.R;
import app.shared.ui.table.ColumnBase;

import app.sorting.ValueComparator;

import app.tablemodel.ListItem;

/**
 * Live order 'fill price' column
 */
public class FillPriceColumn extends TextColumn {

    public static final int FILL_PRICE_WEIGHT = AndroidResources.getInteger(R.integer.orders_fill_price_column_weight);

    public FillPriceColumn() {
        super("o.fp", FILL_PRICE_WEIGHT, 5, AndroidResources.getString(R.string.PRICE));
        // Double order makes prices sort by value, for example 9.5 before 10.25, instead of as
        // text.
        setSortOrder(ValueComparator.DOUBLE_ORDER);
    }


    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FILL_PRICE};
    }

    @Override
    public ColumnBase createCell(View parentView) {
        return new FillPriceHolder(this, parentView, getIconRes(), getWeight());
    }

    @Override
    public String format(OrderRow order) {
        // The text shown is the order's average fill price string; FillPriceHolder reuses it for
        // its decoration.
        return order.getOrder().getAvgFillPrice();
    }

    /** The value the table sorts by (SortingModel.cellValue): the fill price as a number. */
    @Override
    public Object getDetailValue(ListItem data) {
        return toNumber(data);
    }
}
