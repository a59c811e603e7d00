/*
 * Defines a right-aligned, sortable column that shows a record's dividend amount and sorts it
 * through the double comparator. Its width comes from an integer resource that is read once when
 * the class loads. The cell reuses the record cell's text lookup, routes record formatting back to
 * this column's formatValue, and stores each shown value as the cell's description.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import control.OrderTicket;
import control.Record;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;

import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;

public class DividendAmountColumn extends RecordColumn2 {

    public static final int columnWidth =
                    AndroidResources.getInteger(LabelKeys.dividendAmountWidth);


    public DividendAmountColumn() {
        super("q.dvdnd.amt", columnWidth, Gravity.RIGHT, ViewIds.dividendAmount,
                        new String[]{AndroidResources.getString(StringIds2.dividendAmountTitle)});
    }

    public static Column create() {
        return applyDefaultsWithSort(new DividendAmountColumn(), ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.dividendAmountHeader);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId34};
    }

    @Override
    public String formatValue(OrderTicket rec) {
        Record r = (Record) rec;
        return r.getDividendAmount();
    }

    @Override
    public ColumnBase createCell(View cell) {
        // formatRecord delegates to the outer column, so the column and its cell format a record
        // the same way; the cast in formatValue assumes every ticket is a Record.
        return new RecordCellColumn(cell, getResId(), columnWidth) {
            @Override public String getTicketText(OrderTicket ot) {
                String text = super.getTicketText(ot);
                BaseUIUtil.setDescriptionByMode(cell, text, "DIV_AMOUNT_COLUMN");
                return text;
            }
            @Override public String formatRecord(Record r) {
                return DividendAmountColumn.this.formatValue(r);
            }
        };
    }
}
