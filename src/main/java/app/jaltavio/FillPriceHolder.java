/*
 * Fill-price cell. The base text cell fills in the value, then CellDecorations.applyPips restyles
 * the text view using the column's formatted fill price.
 */
package app.jaltavio;

import android.view.View;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;

import app.shared.ui.table.CellDecorations;

import app.tablemodel.ListItem;

/**
 * Cell of the 'fill price' column
 */
public class FillPriceHolder extends TextColumn.TextCell {


    private final FillPriceColumn column;

    public FillPriceHolder(FillPriceColumn column, View view, int colId, int optionalWidth) {
        column.super(view, colId, optionalWidth);
        this.column = column;
    }

    @Override
    public void updateValue(ListItem item) {
        super.updateValue(item);
        // Only order rows are expected here; any other item type fails the cast.
        final OrderRow record = (OrderRow) item;
        CellDecorations.applyPips(record, getTextView(), column.format(record));
    }
}
