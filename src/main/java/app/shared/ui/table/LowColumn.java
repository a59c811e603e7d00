/*
 * Defines the column that shows a record's low price. It registers under key "q.low" and asks for
 * MarketDataField.LOW through getWidths. createColumn builds it with the default width and
 * ValueComparator.DOUBLE_ORDER sorting. Its cells take their text from Record.getLow and decorate
 * it with pips after the base binding.
 */
package app.shared.ui.table;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import res.StringIds2;
import res.ViewIds;

public class LowColumn extends RecordColumn2 {

    public LowColumn(int width) {
        super("q.low", width, 5, ViewIds.low_cell,
                new String[] {AndroidResources.getString(StringIds2.low_column_name)});
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[] {MarketDataField.LOW};
    }

    public static Column createColumn() {
        return Column.applyDefaultsWithSort(new LowColumn(defaultWidth),
                ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String formatValue(OrderTicket q) {
        // The ticket must be a Record; any other OrderTicket makes the cast throw.
        return ((Record) q).getLow();
    }

    @Override
    public ColumnBase createCell(View view) {
        final int width = getResourceId();
        // The id from getResourceId serves both as the view's description resource and as the
        // holder's id.
        BaseUIUtil.setDescriptionOrRes(view, width, "LOW_COLUMN");
        return new ColumnViewHolder(view, width, getColumnWidth()) {

            @Override
            public void bindItem(ListItem e, int position) {
                super.bindItem(e, position);
                CellDecorations.applyPips(ColorizedColumn.asGroupColumn(e), getValueView(), getValue(e));
            }

            @Override
            public String getTicketText(OrderTicket record) {
                return LowColumn.this.formatValue(record);
            }
        };
    }
}
