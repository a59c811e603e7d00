package scanner;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnViewHolder;
import app.shared.ui.table.RecordColumn2;
import app.sorting.ValueComparator;
import control.OrderTicket;
import control.Record;
import res.StringIds2;
import res.ViewIds;

/**
 * Change of the scanner row's contract (the CHANGE market data field), sorted as a number.
 */
public class ScannerChangeColumn extends RecordColumn2 {

    public ScannerChangeColumn(String id, int weight) {
        super(id, weight, Gravity.END, ViewIds.cell_value, AndroidResources.getString(StringIds2.CHANGE_SHORT));
        setSortOrder(ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.CHANGE};
    }

    @Override
    public String formatValue(OrderTicket ticket) {
        return ((Record) ticket).getChange();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        return new ColumnViewHolder(convertView, getResId(), getWeight()) {
            @Override
            public String getTicketText(OrderTicket ticket) {
                return ScannerChangeColumn.this.formatValue(ticket);
            }
        };
    }
}
