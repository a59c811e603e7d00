package scanner;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnViewHolder;
import app.shared.ui.table.RecordColumn2;
import control.OrderTicket;
import control.Record;
import res.ViewIds;
import sab.gt.app.R;

/**
 * Market capitalisation of the scanner row's contract (the MARKET_CAP market data field).
 */
public class MarketCapColumn extends RecordColumn2 {

    public MarketCapColumn(String id, int weight) {
        super(id, weight, Gravity.END, ViewIds.cell_value, AndroidResources.getString(R.string.MARKET_CAP));
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.MARKET_CAP};
    }

    @Override
    public String formatValue(OrderTicket ticket) {
        return ((Record) ticket).getMarketCap();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        return new ColumnViewHolder(convertView, getResId(), getWeight()) {
            @Override
            public String getTicketText(OrderTicket ticket) {
                return MarketCapColumn.this.formatValue(ticket);
            }
        };
    }
}
