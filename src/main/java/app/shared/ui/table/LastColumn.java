/*
 * Defines the last-value column, aligned to the end. It has two factories: the default one sorts
 * numerically under "q.lst" with a resource width, and the "rp.last" one sets an icon, an action
 * id and a numeric sort order directly. Its cell falls back to a default view id when none is set
 * and adds pip, diamond and tick decorations before the base bind. The cell reports itself as
 * fixed, and its text is the ticket's own value, which is also stored as the description.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.OrderTicket;

import app.flags.MarketDataField;

import res.LabelKeys;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import app.shared.util.BaseUIUtil;

import app.sorting.ValueComparator;

import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;

public class LastColumn extends RecordColumn2 {

    /**
     * Read once from an integer resource when the class loads and used by create as the default
     * width.
     */
    public static final int columnWidth = AndroidResources.getInteger(LabelKeys.lastWidth);


    public LastColumn(int defaultValue) {
        this("q.lst", defaultValue);
    }

    public LastColumn(String sortId, int defaultValue) {
        super(sortId, defaultValue, Gravity.END, ViewIds.lastValue,
                        new String[]{AndroidResources.getString(StringIds2.lastTitle)});
    }


    public static Column create() {
        return applyDefaultsWithSort(new LastColumn(columnWidth), ValueComparator.DOUBLE_ORDER);
    }

    public static Column createRpLast() {
        // Unlike create, this path does not go through applyDefaultsWithSort; it sets the sort
        // order by hand.
        Column column = new LastColumn("rp.last",
                        AndroidResources.getInteger(LabelKeys.rpLastWidth));
        column.setIconRes(ViewIds.rpLastValue);
        column.setActionId(LayoutIds.rpLastAction);
        column.setSortOrder(ValueComparator.DOUBLE_ORDER);
        return column;
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId0, MarketDataField.FieldId59};
    }

    @Override
    public String formatValue(OrderTicket ot) {
        return ot.getValue();
    }

    @Override
    public ColumnBase createCell(View cell) {
        int resId = getResId();
        // A zero or negative resource id falls back to the default last-value view.
        if (resId <= 0)
            resId = ViewIds.lastValueDefault;
        return new ColumnViewHolder(cell, resId, getColumnWidth()) {
            @Override
            public void bindCell(ListItem items, int position) {
                TextView stcView = getValueView();
                // Row position 4 shows a category label instead, or nothing when the row has
                // legs. super.bindCell runs last and may rewrite the text.
                if (position == 4) {
                    String value = items.hasLegs() ? "" : AndroidResources.getString(StringIds2.lastCategoryText);
                    stcView.setText(value);
                }
                CellDecorations
                                .applyPips(ColorizedColumn.asGroupColumn(items), stcView, getValue(items));
                CellDecorations.setDiamond(stcView, position);
                if (items instanceof LoginListItem) {
                    LoginListItem row = (LoginListItem) items;
                    OrderTicket record = row.record();
                    // A login row without a record gets priority 0 for the tick; rows that are not
                    // login rows get no tick call at all.
                    int priority = record != null ? record.getPriority() : 0;
                    CellDecorations.setTick(stcView, priority);
                }
                super.bindCell(items, position);
            }

            public boolean isFixed() {
                return true;
            }

            @Override
            public String getTicketText(OrderTicket ot) {
                String last = LastColumn.this.formatValue(ot);
                BaseUIUtil.setDescriptionByMode(cell, last, "LAST_COLUMN");
                return last;
            }
        };
    }


}
