/*
 * Defines the table column that shows a record's ask, in a standard variant and an "rp" variant
 * that differ in key, width, icon, action id and colour. Both factories give the column a
 * double-based sort order. The cell holder built by createCell adds pip decoration from the row's
 * PrecisionProvider and uses the rp ask colour for the rp variant. It also shows " - " instead of
 * an empty ask for contracts with legs when a setting is enabled.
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

public class AskColumn extends  RecordColumn2 {

    /**
     * Fixed at construction; when true, the cell's getValueColor uses the theme colour
     * rp_ask_color instead of the inherited colour.
     */
    public boolean rpVariant;

    public AskColumn(int width) {
        this("q.ask", width);
    }
    public AskColumn(String key, int width) {
        this(key, width, false);
    }

    public AskColumn(String key, int width, boolean rpVariant) {
        super(key, width, 5, ViewIds.cell_value, AndroidResources.getString(StringIds2.ask_label));
        this.rpVariant = rpVariant;
    }

    public static boolean isRp(AskColumn column) {
        return column.rpVariant;
    }
    public static Column create() {
        // Default key "q.ask" with the shared default width; rows are compared as doubles when
        // sorted.
        return applyDefaultsWithSort(new AskColumn(RecordColumn2.defaultWidth), ValueComparator.DOUBLE_ORDER);
    }
    public static Column createRp() {
        // Width comes from an integer resource rather than the default, and the column is
        // configured by hand instead of through applyDefaultsWithSort.
        Column rp = new AskColumn("rp.ask", AndroidResources.getInteger(LabelKeys.rp_column_width), true);
        rp.setIconRes(ViewIds.rp_icon);
        rp.setActionId(LayoutIds.rp_action);
        rp.setSortOrder(ValueComparator.DOUBLE_ORDER);
        return rp;
    }

    @Override
    public Integer[] getWidths() {
        // Market data field id this column depends on; ColumnListBase.getColumnIds collects such
        // ids from columns that implement WidthsProvider.
        return new Integer[]{MarketDataField.FieldId6};
    }

    @Override
    public String formatValue(OrderTicket itemAt) {
        // The cast assumes each row is a Record; any other OrderTicket throws ClassCastException.
        return ((Record)itemAt).getAsk();
    }

    @Override
    public ColumnBase createCell(View convertView) {
        int lay = getResId();
        // A non-positive resource id falls back to the ask_cell layout, so the holder always gets
        // a usable id.
        if (lay <= 0) lay = ViewIds.ask_cell;
        return new ColumnViewHolder(convertView, lay, getWeight()) {
            @Override
            public void applyValueStyle(ListItem listItem, int textColor) {
                PrecisionProvider gr = ColorizedColumn.asGroupColumn(listItem);
                // Pips are applied before the base style here, while HighColumn and OpenColumn
                // apply them after it.
                CellDecorations.applyPips(gr, getValueView(), getValue(listItem));
                super.applyValueStyle(listItem, textColor);
            }

            @Override
            public int getValueColor(ListItem items) {
                if (isRp(AskColumn.this)) {
                    return BaseUIUtil.getViewThemeColor(getValueView(), ColorIds.rp_ask_color);
                } else {
                    return super.getValueColor(items);
                }
            }

            @Override
            public String getTicketText(OrderTicket items) {
                String s = AskColumn.this.formatValue(items);
                // The description is set from the raw value, before the " - " substitution below.
                BaseUIUtil.setDescriptionByMode(convertView, s, "ASK_COLUMN");
                ContractDescriptor desc = items.getDescriptorInfo();
                // All four conditions must hold for the placeholder: for example, an empty ask
                // with the setting enabled and a descriptor with legs gives " - ", while a null
                // descriptor keeps the empty string.
                if (CoreUtils.isEmpty(s) &&
                        AppServices.getSettings().isEnabled(convertView.getContext()) && desc != null && desc.hasLegs()) {

                    return " - ";

                } else {
                    return s;
                }
            }
        };

    }
}
