/*
 * Defines a column that shows Record.getAskNbbo for each row and can never be sorted. Its cells
 * are NbboTextColumn holders whose formatValue delegates back to this column. When a cell's text
 * is read, the text is sanitized and the row's symbol is stored, and a click then opens the
 * exchanges dialog with those values.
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

public class AskNbboColumn extends RecordColumn2 {

    public AskNbboColumn(int width) {
        super("q.ask.nbbo.ec", width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.ask_nbbo_label));
    }

    public static Column create() {
        // A null sort order matches isSortable returning false.
        return applyDefaultsWithSort(new AskNbboColumn(RecordColumn2.defaultWidth), null);
    }


    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.ask_nbbo_header);
    }

    @Override
    public Integer[] getWidths() {
        // Two field ids are requested, and getColumnIds adds each one.
        return new Integer[]{MarketDataField.FieldId96, MarketDataField.FieldId92};
    }


    @Override
    public String formatValue(OrderTicket itemAt) {
        return ((Record)itemAt).getAskNbbo();
    }

    @Override
    public int getActionId() {

        // A fixed action id, unlike the rp factories, which set theirs through setActionId.
        return LayoutIds.nbbo_action;
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int resId = getResId();
        return new NbboTextColumn(convertView, resId, getWeight()) {



            @Override
            public String getTicketText(OrderTicket items) {
                // Calling the superclass first stores the symbol and sanitized text that the click
                // action later uses, and only then is the description set.
                String s = super.getTicketText(items);
                BaseUIUtil.setDescriptionByMode(convertView, s, "ASK_NBBO_COLUMN");

                return s;
            }


            @Override
            public String formatValue(OrderTicket itemAt) {
                return AskNbboColumn.this.formatValue(itemAt);
            }
        };
    }
}
