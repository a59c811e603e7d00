/*
 * Defines a record column that shows a record's unrealized PnL, together with an auxiliary view
 * from the same row. The cell hides both views when the record has no contract or the value is
 * blank or starts with "e:". Unlike the daily PnL column, it has no enable-flag check. Selected
 * rows hide both views without reading the record, and the text color follows the value and the
 * trading class.
 */
package app.shared.ui.table;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import res.ViewIds;

import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

import text.CoreUtils;

public class UnrealizedPnlColumn extends RecordColumn2 {

    public UnrealizedPnlColumn() {
        super(Integer.MAX_VALUE, 1, ViewIds.unrealizedPnlValue, new String[]{""});
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId47};
    }

    @Override
    public ColumnBase createCell(View rowView) {
        // Captured by the holder, so each bind toggles this paired view together with the value.
        View auxText = rowView.findViewById(ViewIds.unrealizedPnlAuxText);
        return new ColumnViewHolder(rowView, ViewIds.unrealizedPnlValue, getColumnWidth()) {

            @Override
            public boolean canExpand(LoginListItem row) {
                return true;
            }

            @Override
            public String getTicketText(OrderTicket ot) {
                Record rec = (Record) ot;
                String unrealizedPnl = rec.getUnrealizedPnl();
                BaseUIUtil.setDescriptionByMode(rowView.findViewById(ViewIds.unrealizedPnlValue), unrealizedPnl, "UNRLZ_PNL");
                ot.getDescriptorInfo();

                // Example: the value "-3.10" on a record with a contract gives VISIBLE for both
                // views; a null or blank value gives GONE.
                int visibility = !rec.hasContract() || !CoreUtils.isNotBlank(unrealizedPnl)
                        || unrealizedPnl.startsWith("e:") ? View.GONE : View.VISIBLE;
                getValueView().setVisibility(visibility);
                auxText.setVisibility(visibility);
                applyStyle(rec);
                return unrealizedPnl;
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
