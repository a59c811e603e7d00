/*
 * Defines the column that shows Record.getAskSize, sorted as doubles. Its plain cell holder sets
 * the view's description from the raw value and returns that value as the cell text.
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;
import control.OrderTicket;
import control.Record;
import res.StringIds2;
import res.ViewIds;

public class AskSizeColumn extends RecordColumn2 {

    public AskSizeColumn(int width) {
        super("q.ask.sz", width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.ask_size_label));
    }



    public static Column create() {
        return applyDefaultsWithSort(new AskSizeColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.ask_size_header);
    }

    @Override
    public Integer[] getWidths() {
        // The single field id this column contributes to getColumnIds.
        return new Integer[]{MarketDataField.FieldId5};
    }


    @Override
    public String formatValue(OrderTicket itemAt) {
        // The cast assumes the row is a Record.
        return ((Record)itemAt).getAskSize();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int resId = getResId();
        // resId is passed on as is; unlike AskColumn, there is no fallback layout for a
        // non-positive id.
        return new ColumnViewHolder(convertView, resId, getWeight()) {
            @Override
            public String getTicketText(OrderTicket items) {
                String s = AskSizeColumn.this.formatValue(items);
                // The "ASK_SIZE_COLUMN" tag tells setDescriptionByMode which column the
                // description belongs to.
                BaseUIUtil.setDescriptionByMode(convertView, s, "ASK_SIZE_COLUMN");
                return s;
            }
        };
    }
}
