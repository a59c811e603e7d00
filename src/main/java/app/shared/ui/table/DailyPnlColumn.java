/*
 * Defines a record column that shows a record's daily PnL value, paired with an auxiliary label
 * view from the same row. The cell it creates hides both views when the record has no contract,
 * when the value is blank or starts with "e:", or when the cache manager reports daily PnL as
 * disabled. Selected rows hide both views without reading the record, and other rows go through
 * the base update. The text color comes from the value and the record's trading class.
 */
package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import control.Control;
import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import res.StringIds2;
import res.ViewIds;

import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

import text.CoreUtils;

public class DailyPnlColumn extends RecordColumn2 {

    public DailyPnlColumn() {
        super(Integer.MAX_VALUE, 1, ViewIds.dailyPnlValue, new String[]{""});
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId54};
    }

    @Override
    public ColumnBase createCell(View rowView) {
        // Looked up once when the cell is created and captured by the holder, so every bind sets
        // the label's visibility together with the value's.
        TextView auxText = rowView.findViewById(ViewIds.dailyPnlAuxText);
        return new ColumnViewHolder(rowView, ViewIds.dailyPnlValue, getColumnWidth()) {

            @Override
            public boolean canExpand(LoginListItem row) {
                return true;
            }

            @Override
            public String getTicketText(OrderTicket ot) {
                Record track = (Record) ot;
                String dailyPnl = track.getDailyPnl();
                BaseUIUtil.setDescriptionByMode(rowView.findViewById(ViewIds.dailyPnlValue), dailyPnl,
                                    "DAILY_PNL");
                // Example: a record with a contract, value "12.50" and daily PnL enabled gives
                // VISIBLE; a blank value or one beginning with "e:" gives GONE for both views.
                int visibility = (!track.hasContract() || !CoreUtils.isNotBlank(dailyPnl)
                        || dailyPnl.startsWith("e:")
                        || !Control.getInstance().getCacheManager().isDailyPnlEnabled())
                        ? View.GONE : View.VISIBLE;
                getValueView().setVisibility(visibility);
                auxText.setText(StringIds2.dailyPnlLabel);
                auxText.setVisibility(visibility);
                applyStyle(track);
                return dailyPnl;
            }

            @Override
            public void updateValue(ListItem row) {
                // Selected rows hide both views and skip the base update entirely.
                if (row.isSelected()) {
                    getValueView().setVisibility(View.GONE);
                    auxText.setVisibility(View.GONE);
                } else {
                    super.updateValue(row);
                }

            }

            @Override
            public int getValueType(ListItem row) {
                OrderTicket ot = RecordColumn2.getRecord(row);
                return BaseUIUtil
                        .getValueColorRes(ot == null ? null : ot.getTradingClass(), getValue(row),
                                getViewContext());
            }

            @Override
            public boolean isSelectable() {
                return false;
            }

            @Override
            public boolean isHighlightable() {
                return false;
            }
        };
    }

}
