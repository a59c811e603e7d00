/*
 * Defines a right-aligned, numerically sorted column that shows a record's in-the-money value,
 * formatted from a nullable Double. Its cell builds the text through the column's formatValue and
 * stores it as the cell's description. After each bind, the cell paints non-blank values in a
 * theme color and sets the color to 0 otherwise.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import res.ColorIds;
import res.StringIds2;
import res.ViewIds;

import app.shared.util.BaseUIUtil;

import app.sorting.ValueComparator;

import app.tablemodel.ListItem;

import text.CoreUtils;

public class InTheMoneyColumn extends RecordColumn2 {

    public InTheMoneyColumn(int colWidth) {
        super("q.in.the.money", colWidth, Gravity.RIGHT, ViewIds.columnValue,
                        new String[]{AndroidResources.getString(StringIds2.inTheMoneyTitle)});
    }

    public static Column create() {
        return applyDefaultsWithSort(
                        new InTheMoneyColumn(defaultWidth), ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.inTheMoneyHeader);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId87};
    }

    @Override
    public String formatValue(OrderTicket rec) {
        Record r = (Record) rec;
        Double value = r.getInTheMoney();
        return BaseUIUtil.formatNullableDouble(value);
    }

    @Override
    public ColumnBase createCell(View cell) {
        int resId = getResId();
        TextView rowV = cell.findViewById(resId);
        // Resolved once when the cell is created, from the value view's context, so every bind
        // reuses the same color.
        int successValueColorRes = BaseUIUtil.getThemeColor(rowV.getContext(), ColorIds.inTheMoneyColor);

        return new ColumnViewHolder(cell, resId, getColumnWidth()) {

            @Override
            public String getTicketText(OrderTicket ot) {
                String text = InTheMoneyColumn.this.formatValue(ot);
                BaseUIUtil.setDescriptionByMode(cell, text, "IN_THE_MONEY_COLUMN");
                return text;
            }

            @Override
            public void bindCell(ListItem items, int position) {
                super.bindCell(items, position);
                CellDecorations.applyPips(ColorizedColumn.asGroupColumn(items), getValueView(),
                                getValue(items));
                // The color is decided on each bind: a row with a record whose formatted text is
                // not blank gets the theme color, and a row without a record or with a blank value
                // gets 0. getTicketText runs again here, so the description is refreshed as well.
                OrderTicket ot = RecordColumn2.getRecord(items);
                if (ot != null && CoreUtils.isNotBlank(getTicketText(ot))) {
                    setTextColor(successValueColorRes);
                } else {
                    setTextColor(0);
                }
            }

        };
    }
}
