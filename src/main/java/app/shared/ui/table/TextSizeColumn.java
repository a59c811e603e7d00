package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import control.OrderTicket;

/**
 * A record column whose value text shrinks to one line within the column's share of the row
 * width (its weight, in percent) instead of being cut, as long names in a scanner row need.
 */
public abstract class TextSizeColumn extends RecordColumn2 {

    public TextSizeColumn(int header, int weight, int gravity, String... captions) {
        super(header, weight, gravity, captions);
    }

    public TextSizeColumn(String id, int header, int weight, int gravity, String... captions) {
        super(id, header, weight, gravity, captions);
    }

    /** The share of the row width (percent) the value text may take. */
    public int getMaxWidthPercent() {
        return Math.max(1, Math.min(100, getColumnWidth()));
    }

    @Override
    public ColumnBase createCell(View cell) {
        ColumnViewHolder holder = new ColumnViewHolder(cell, getResId(), getColumnWidth()) {
            @Override
            public String getTicketText(OrderTicket rec) {
                return TextSizeColumn.this.formatValue(rec);
            }
        };
        TextView valueView = holder.getValueView();
        if (valueView != null) {
            TextFitUtil.fitTextSize(cell, getMaxWidthPercent(), valueView.getTextSize(), valueView);
        }
        return holder;
    }
}
