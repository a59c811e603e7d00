/*
 * Defines a right-aligned column that shows a record's last NBBO value. It is built with no
 * comparator and reports itself as not sortable, though it still carries the id "q.lst.nbbo.ec".
 * Its cell is an NBBO text cell whose formatting is routed back to this column and whose text is
 * stored as the cell's description. The column returns a fixed action id.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import control.OrderTicket;
import control.Record;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

public class LastNbboColumn extends RecordColumn2 {

    public LastNbboColumn(int width) {
        super("q.lst.nbbo.ec", width, Gravity.RIGHT, ViewIds.columnValue,
                        new String[]{AndroidResources.getString(StringIds2.lastNbboTitle)});
    }

    public static Column create() {
        // Passes null as the comparator, which matches isSortable returning false.
        return applyDefaultsWithSort(new LastNbboColumn(defaultWidth), null);
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.lastNbboHeader);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId71, MarketDataField.FieldId73};
    }

    @Override
    public String formatValue(OrderTicket rec) {
        Record r = (Record) rec;
        return r.getLastNbbo();
    }

    @Override
    public int getActionId() {
        return LayoutIds.lastNbboAction;
    }

    @Override
    public ColumnBase createCell(View cell) {
        int resId = getResId();
        return new NbboTextColumn(cell, resId, getColumnWidth()) {
            @Override
            public String getTicketText(OrderTicket ot) {
                String text = super.getTicketText(ot);
                BaseUIUtil.setDescriptionByMode(cell, text, "LAST_NBBO_COLUMN");
                return text;
            }

            // Delegating here keeps the cell and the column formatting a ticket the same way; the
            // cast in formatValue assumes a Record.
            @Override
            public String formatValue(OrderTicket ot) {
                return LastNbboColumn.this.formatValue(ot);
            }
        };
    }

}
