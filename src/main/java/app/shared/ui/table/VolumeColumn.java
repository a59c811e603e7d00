/*
 * Defines the column that shows a record's trading volume. Its width is the wide resource value in
 * portrait and the narrow one otherwise. createColumn always builds the wide variant sorted by
 * ValueComparator.DOUBLE_ORDER. getWidths asks for MarketDataField.VOLUME, and cells take their
 * text from Record.getVolume.
 */
package app.shared.ui.table;

import android.view.View;

import control.OrderTicket;
import control.Record;

import app.flags.MarketDataField;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;

public class VolumeColumn extends RecordColumn2 {

    /**
     * Both widths are read once from resources when the class is initialized.
     */
    public static final int WIDE_WIDTH = AndroidResources.getInteger(LabelKeys.volume_width_wide);
    public static final int NARROW_WIDTH = AndroidResources.getInteger(LabelKeys.volume_width_narrow);

    public VolumeColumn(boolean portrait) {
        super("q.volume",
                portrait ? WIDE_WIDTH : NARROW_WIDTH,
                5,
                ViewIds.volume_cell,
                new String[] {AndroidResources.getString(StringIds2.volume_column_name)}
        );
    }

    @Override
    public String getHeaderText() {
        return AndroidResources.getString(StringIds2.volume_header);
    }

    @Override
    public Integer[] getWidths() {
        return new Integer[] {MarketDataField.VOLUME};
    }

    public static Column createColumn() {
        return Column.applyDefaultsWithSort(new VolumeColumn(true),
                ValueComparator.DOUBLE_ORDER);
    }

    @Override
    public String formatValue(OrderTicket q) {
        return ((Record) q).getVolume();
    }

    @Override
    public ColumnBase createCell(final View view) {
        final int width = getResourceId();
        return new ColumnViewHolder(view,
                width <= 0 ? ViewIds.default_cell : width,
                getColumnWidth()) {

            @Override
            public String getTicketText(OrderTicket record) {
                final String s = VolumeColumn.this.formatValue(record);
                // Each time the ticket text is computed, the cell view's description is set to
                // that same value.
                BaseUIUtil.setDescriptionByMode(view, s, "VOLUME_COLUMN");
                return s;
            }
        };
    }
}
