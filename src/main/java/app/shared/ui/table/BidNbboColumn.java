/*
 * Defines a column that shows Record.getBidNbbo and can never be sorted. Its cells are
 * NbboTextColumn holders whose formatValue delegates back to this column. Reading a cell's text
 * stores the row's symbol and sanitized text, which a click then passes to the exchanges dialog.
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;
import control.OrderTicket;
import control.Record;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

public class BidNbboColumn extends RecordColumn2 {

    public BidNbboColumn(int width) {
        super("q.bid.nbbo.ec", width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.bid_nbbo_label));
    }

    public static Column create() {
        // A null sort order goes with isSortable returning false.
        return applyDefaultsWithSort(new BidNbboColumn(RecordColumn2.defaultWidth), null);
    }



    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.bid_nbbo_header);
    }

    @Override
    public Integer[] getWidths() {
        // Two field ids, and getColumnIds adds both.
        return new Integer[]{MarketDataField.FieldId70, MarketDataField.FieldId92};
    }


    @Override
    public String formatValue(OrderTicket itemAt) {
        return ((Record)itemAt).getBidNbbo();
    }

    @Override
    public int getActionId() {
        // The same fixed action id that AskNbboColumn uses.
        return LayoutIds.nbbo_action;
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int resId = getResId();
        return new NbboTextColumn(convertView, resId, getWeight()) {



            @Override
            public String formatValue(OrderTicket itemAt) {
                // Routes the holder's abstract formatValue to this column, so the holder itself
                // stays independent of Record.
                return BidNbboColumn.this.formatValue(itemAt);
            }

            @Override
            public String getTicketText(OrderTicket items) {
                // The superclass call stores the symbol and sanitized text for the click action
                // before the description is set.
                String s = super.getTicketText(items);
                BaseUIUtil.setDescriptionByMode(convertView, s, "BID_NBBO_COLUMN");
                return s;
            }
        };
    }
}
