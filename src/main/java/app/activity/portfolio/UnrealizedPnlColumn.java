/*
 * Unrealized P&L table column with two factories: one for regular portfolios and one for
 * partitioned portfolios. They differ in id, width and defaults helper, and both sort values as
 * doubles. A cell shows the position's unrealized P&L, while a child position shows its record's
 * B0 field, or empty text when it has no record. Cell colours come from sortKey unless it returns
 * Integer.MAX_VALUE.
 */
package app.activity.portfolio;

import android.view.View;

import control.Record;

import app.tablemodel.ListItem;

import portfolio.Position;

import sab.gt.app.R;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.BaseUIUtil;

import app.flags.MarketDataField;

import app.compat.AndroidResources;

import app.portfolio.columns.TextColumn;
import app.sorting.ValueComparator;

public class UnrealizedPnlColumn extends Column implements WidthsProvider {
    /**
     * Both widths are read from integer resources when the class loads.
     */
    public static final int UPNL_WIDTH = AndroidResources.getInteger(R.integer.portfolio_upnl_width_port);
    public static final int PARTITION_UPNL_WIDTH = AndroidResources.getInteger(R.integer.partition_portfolio_upnl_width_port);

    public UnrealizedPnlColumn(String id, int width) {
        super(id, width, 5, R.id.COLUMN_6, new String[]{AndroidResources.getString(R.string.UNRLEALIZED_P_L)});
    }

    public static Column createPnlColumn() {
        return applyDefaultsWithSort(new UnrealizedPnlColumn("p.unr.pnl", UPNL_WIDTH), ValueComparator.DOUBLE_ORDER);
    }

    public static Column createPartitionPnlColumn() {
        return applyAllDefaults(new UnrealizedPnlColumn("pp.unr.pnl", PARTITION_UPNL_WIDTH), ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(R.string.UNRLZ);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId47};
    }

    @Override
    public String getValueText() {
        return AndroidResources.getString(R.string.UNRLEALIZED_P_L);
    }

    @Override
    public ColumnBase createCell(View view) {
        return new TextColumn.CellHolder(view, getDefaultActionId(), getWeight()) {
            @Override
            public int getAdjustedColor(ListItem item, int defaultColor) {
                int sortColor = sortKey(item);
                // Integer.MAX_VALUE from sortKey means no override colour, so the inherited
                // adjustment is used.
                return sortColor == Integer.MAX_VALUE ? super.getAdjustedColor(item, defaultColor) : sortColor;
            }

            @Override
            public String textFor(Position position) {
                if (position.isChild()) {
                    Record record = position.getRecord();
                    return record != null ? record.getB0Field() : "";
                }
                return position.getUnrealizedPnl();
            }

            @Override
            public int getDefaultColor(ListItem item) {
                int sortColor = sortKey(item);
                // Without an override colour, the default is chosen from the cell's value by
                // BaseUIUtil.getValueTextColorRes.
                return sortColor == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(getValue(item), getViewContext()) : sortColor;
            }
        };
    }
}
