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

public class OpenColumn extends RecordColumn2 {
    public OpenColumn(int width) {
        // Uses the "q.open" key with the shared cell_value view.
        super("q.open", width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.open_label));
    }


    public static Column create() {
        return applyDefaultsWithSort(new OpenColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);
    }


    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId43};
    }


    @Override
    public String formatValue(OrderTicket itemAt) {
        // Assumes every row is a Record, otherwise the cast throws.
        return ((Record)itemAt).getOpen();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int resId = getResId();
        return new ColumnViewHolder(convertView, resId, getWeight()) {
            @Override
            public String getTicketText(OrderTicket items) {
                String s =OpenColumn.this.formatValue(items) ;
                BaseUIUtil.setDescriptionByMode(convertView, s, "OPEN_COLUMN");
                return s;
            }

            @Override
            public void applyValueStyle(ListItem listItem, int textColor) {
                // Pips are drawn after the base style, the same as HighColumn.
                super.applyValueStyle(listItem, textColor);
                PrecisionProvider gr = ColorizedColumn.asGroupColumn(listItem);
                CellDecorations.applyPips(gr, getValueView(), getValue(listItem));
            }
        };
    }
}
