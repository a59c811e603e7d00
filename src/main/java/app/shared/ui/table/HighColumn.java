/*
 * Defines the column that shows Record.getHigh, sorted as doubles. Its cell holder sets the view
 * description from the raw value. When styling, it applies the base value style first and then the
 * pip decoration from the row's PrecisionProvider.
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import control.OrderTicket;
import control.Record;
import res.StringIds2;
import res.ViewIds;

public class HighColumn extends RecordColumn2 {
    public HighColumn(int width) {
        super("q.high", width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.high_label));
    }


    public static Column create() {
        // The shared default width is used, with double ordering so highs sort numerically.
        return applyDefaultsWithSort(new HighColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);
    }


    @Override
    public Integer[] getWidths() {
        // The single field id this column contributes to getColumnIds.
        return new Integer[]{MarketDataField.FieldId8};
    }


    @Override
    public String formatValue(OrderTicket itemAt) {
        // The cast assumes the row is a Record.
        return ((Record)itemAt).getHigh();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int resId = getResId();
        return new ColumnViewHolder(convertView, resId, getWeight()) {
            @Override
            public void applyValueStyle(ListItem listItem, int textColor) {
                // The base style runs first and the pips second, the reverse of AskColumn and
                // BidColumn.
                super.applyValueStyle(listItem, textColor);
                PrecisionProvider gr = ColorizedColumn.asGroupColumn(listItem);
                CellDecorations.applyPips(gr, getValueView(), getValue(listItem));
            }

            @Override
            public String getTicketText(OrderTicket items) {
                String s = HighColumn.this.formatValue(items);
                // The "HIGH_COLUMN" tag identifies this column to setDescriptionByMode.
                BaseUIUtil.setDescriptionByMode(convertView, s, "HIGH_COLUMN");
                return s;
            }
        };
    }


}
