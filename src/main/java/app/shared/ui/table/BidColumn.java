/*
 * Defines the table column that shows a record's bid, in a standard variant and an "rp" variant
 * that differ in key, width, icon, action id and colour. Both factories give the column a
 * double-based sort order. Cells add pip decoration from the row's PrecisionProvider and use the
 * rp bid colour for the rp variant. They also show " - " instead of an empty bid for contracts
 * with legs when a setting is enabled.
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.contract2.ContractDescriptor;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import control.OrderTicket;
import control.Record;
import res.ColorIds;
import res.LabelKeys;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import text.CoreUtils;

public class BidColumn extends RecordColumn2 {


    /**
     * Fixed at construction; when true, the cell's getValueColor uses the theme colour
     * rp_bid_color instead of the inherited colour.
     */
    public boolean rpVariant;

    public BidColumn(int width) {
        this("q.bid", width);
    }

    public BidColumn(String key, int width) {
        this(key, width, false	);
    }

    public BidColumn(String key, int width, boolean rpVariant) {
        // Unlike the other columns here, the value view id is cell_value_bid.
        super(key, width, 5, ViewIds.cell_value_bid, AndroidResources.getString(StringIds2.bid_label));
        this.rpVariant = rpVariant;
    }

    public static boolean isRp(BidColumn column) {
        return column.rpVariant;
    }
    public static Column create() {
        // Default key "q.bid" with the shared default width; rows are compared as doubles when
        // sorted.
        Column column = applyDefaultsWithSort(new BidColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);

        return column;
    }

    public static Column createRp() {
        // Width comes from an integer resource, and the icon, action and sort order are set by
        // hand rather than through applyDefaultsWithSort.
        Column rp = new BidColumn("rp.bid", AndroidResources.getInteger(LabelKeys.rp_column_width), true);
        rp.setIconRes(ViewIds.rp_icon);
        rp.setActionId(LayoutIds.rp_action);
        rp.setSortOrder(ValueComparator.DOUBLE_ORDER);
        return rp;
    }

    @Override
    public Integer[] getWidths() {
        // The single field id this column contributes to getColumnIds.
        return new Integer[]{MarketDataField.FieldId4};
    }

    @Override
    public String formatValue(OrderTicket itemAt) {
        // The cast assumes each row is a Record; any other OrderTicket throws ClassCastException.
        return ((Record)itemAt).getBid();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int lay = getResId();
        // A non-positive resource id falls back to the bid_cell layout.
        if (lay <= 0) lay = ViewIds.bid_cell;
        return new ColumnViewHolder(convertView, lay, getWeight()) {
            @Override
            public void applyValueStyle(ListItem listItem, int textColor) {
                PrecisionProvider gr = ColorizedColumn.asGroupColumn(listItem);
                // Pips are applied before the base style, the same order AskColumn uses.
                CellDecorations.applyPips(gr, getValueView(), getValue(listItem));
                super.applyValueStyle(listItem, textColor);
            }

            @Override
            public int getValueColor(ListItem items) {
                if (isRp(BidColumn.this)) {
                    return BaseUIUtil.getViewThemeColor(getValueView(), ColorIds.rp_bid_color);
                } else {
                    return super.getValueColor(items);
                }
            }

            @Override
            public String getTicketText(OrderTicket items) {
                String s = BidColumn.this.formatValue(items);
                // The description is set from the raw value, before any " - " substitution.
                BaseUIUtil.setDescriptionByMode(convertView, s, "BID_COLUMN");
                ContractDescriptor desc = items.getDescriptorInfo();
                // For example, an empty bid with the setting enabled and a descriptor that has
                // legs gives " - "; if any condition fails, the original string, empty or not, is
                // returned.
                if (CoreUtils.isEmpty(s) &&
                        AppServices.getSettings().isEnabled(convertView.getContext()) && desc != null && desc.hasLegs()) {
                    return " - ";
                } else  {
                    return s;
                }
            }
        };
    }

}
