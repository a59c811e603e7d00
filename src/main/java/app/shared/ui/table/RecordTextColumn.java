/*
 * Cell holder that takes its text from getRecordText for Record rows. It treats measureWidth as a
 * colour override for both the adjusted colour and the value colour.
 */
package app.shared.ui.table;

import android.view.View;

import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import control.OrderTicket;
import control.Record;

public abstract class RecordTextColumn extends ColumnViewHolder {
    public RecordTextColumn(View currentView, int pos, int position) {
        super(currentView, pos, position);
    }



    public abstract String getRecordText(Record item2);


    /**
     * Integer.MAX_VALUE from measureWidth means no colour override is known, so the superclass decides.
     */
    @Override
    public int getAdjustedColor(ListItem items, int position) {
        int i = measureWidth(items);
        if (i == Integer.MAX_VALUE) {
            return super.getAdjustedColor(items, position);
        } else {
            return i;
        }
    }

    @Override
    public int getValueColor(ListItem items) {
        int i = measureWidth(items);
        if (i == Integer.MAX_VALUE) {
            // With no override, the colour is derived from the cell's value through
            // BaseUIUtil.getValueColor.
            return BaseUIUtil.getValueColor(getValue(items), getViewContext());
        } else {
            return i;
        }
    }

    @Override
    public String getTicketText(OrderTicket orderTicket) {
        // Rows that are not Records, and a null record text, both give "".
        String recordText = orderTicket instanceof Record ? getRecordText((Record) orderTicket) : "";
         return recordText != null?recordText:"";
    }

}
