/*
 * Defines a right-aligned column that shows a record's time value percentage as the record's own
 * string and sorts it with the string comparator rather than numerically. The constructor flag
 * picks between the two width constants, and create passes true. Its cell falls back to a default
 * view id, reads the value straight from the record, and stores it as the description.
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

public class TimeValuePctColumn extends RecordColumn2 {

    public static final int absWidth =
                    AndroidResources.getInteger(LabelKeys.timeValuePctWidth);

    public static final int pctWidth =
                    AndroidResources.getInteger(LabelKeys.timeValuePctWidth);


    public TimeValuePctColumn(boolean isAbsType) {
        super("q.time.val.pct", isAbsType ? absWidth : pctWidth,
                        Gravity.RIGHT, ViewIds.timeValuePct,
                        new String[]{AndroidResources.getString(StringIds2.timeValuePctTitle)});
    }

    public static Column create() {
        return applyDefaultsWithSort(new TimeValuePctColumn(true), ValueComparator.STRING_ORDER);
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.timeValuePctHeader);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId95};
    }

    @Override
    public String formatValue(OrderTicket rec) {
        Record r = (Record) rec;
        return r.getTimeValuePct();
    }

    @Override
    public ColumnBase createCell(View cell) {
        int resId = getResId();
        // A zero or negative resource id falls back to the default time value view.
        if (resId <= 0)
            resId = ViewIds.timeValuePctDefault;
        return new ColumnViewHolder(cell, resId, getColumnWidth()) {
            @Override
            public String getTicketText(OrderTicket ot) {
                // Reads the record directly instead of calling formatValue; both return
                // getTimeValuePct, and the cast assumes a Record.
                String value = ((Record) ot).getTimeValuePct();
                BaseUIUtil.setDescriptionByMode(cell, value, "TIME_VALUE_PCT_COLUMN");
                return value;
            }
        };
    }

}
