/*
 * Defines the portfolio column that shows the last size, taken from a position or a Record, with
 * regular and partition factories like the last-price column. Its cell holder gets its text from
 * the column's cellText and tags the cell view's description with LAST_SIZE_COLUMN before
 * returning that text.
 */
package app.activity.portfolio;

import android.view.View;

import app.portfolio.columns.TextColumn;

import app.compat.AndroidResources;

import control.Record;

import app.flags.MarketDataField;

import portfolio.Position;

import sab.gt.app.R;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

public class LastSizeColumn extends TextColumn {
    /**
     * Both widths are read once from integer resources at class load and shared by every instance.
     */
    public static final int lastSizeWidth = AndroidResources.getInteger(R.integer.portfolio_last_size_width);
    public static final int partitionLastSizeWidth = AndroidResources.getInteger(R.integer.partition_portfolio_last_size_width_port);

    public LastSizeColumn(String str, int i) {
        // The header list uses the LAST_SIZE string, while getHeaderText below returns the
        // separate LAST_SZ string.
        super(str, i, R.id.COLUMN_6, new String[]{AndroidResources.getString(R.string.LAST_SIZE)});
    }

    public static Column createColumn() {
        // Regular variant keyed "p.lst.sz"; the partition variant below uses "pp.lst.sz", its own
        // width and applyDefaultsWithIndex.
        return Column.applyDefaults(new LastSizeColumn("p.lst.sz", lastSizeWidth));
    }

    public static Column createPartitionColumn() {
        return Column.applyDefaultsWithIndex(new LastSizeColumn("pp.lst.sz", partitionLastSizeWidth));
    }

    @Override
    public CellHolder createCellHolder(View cellView) {
        return new CellHolder(cellView, getHeaderId(), getWeight()) {
            @Override
            public String textFor(Position position) {
                // Same cellText path as the last-price column, but this holder adds no
                // decorations.
                String cellText = LastSizeColumn.this.cellText(position);
                BaseUIUtil.setDescriptionByMode(cellView, cellText, "LAST_SIZE_COLUMN");
                return cellText;
            }
        };
    }

    @Override
    public String portfolioText(Position position) {
        return position.lastSize();
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(R.string.LAST_SZ);
    }

    @Override
    public Integer[] getWidths() {
        // Requests only the FieldIdLastSize market data field.
        return new Integer[]{MarketDataField.FieldIdLastSize};
    }

    @Override
    public String recordText(Record record) {
        return record.getLastSize();
    }
}
