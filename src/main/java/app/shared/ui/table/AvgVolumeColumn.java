/*
 * Defines the column that shows Record.getAvgVolume, sorted as doubles. Its cell holder returns
 * the raw value as the cell text after setting the view description from it.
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

public class AvgVolumeColumn extends RecordColumn2  {
    public AvgVolumeColumn(int width) {
        super("q.avg.vol", width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.avg_volume_label));
    }

    public static Column create() {
        // The shared default width is used, with double ordering, so volumes sort numerically
        // rather than as text.
        return applyDefaultsWithSort(new AvgVolumeColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String getHeaderText() {
        return  AndroidResources.getString( StringIds2.avg_volume_header);
    }

    @Override
    public Integer[] getWidths() {
        // The single field id this column contributes to getColumnIds.
        return new Integer[]{MarketDataField.FieldId30};
    }


    @Override
    public String formatValue(OrderTicket itemAt) {
        // The cast assumes the row is a Record.
        return ((Record)itemAt).getAvgVolume();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int resId = getResId();
        return new ColumnViewHolder(convertView, resId, getWeight()) {
            @Override
            public String getTicketText(OrderTicket items) {
                String s = AvgVolumeColumn.this.formatValue(items);
                // The tag names the column as average daily volume for setDescriptionByMode, and
                // the text is not changed before it is returned.
                BaseUIUtil.setDescriptionByMode(convertView, s, "AVG_DAILY_VOLUME_COLUMN");

                return s;
            }
        };
    }
}
