package app.shared.columnchooser;

import android.view.View;

import column.WebAppColumnsDescriptorWrapper;
import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor;
import column.WebAppColumnsDescriptorWrapper.DisplayRules;
import column.WebAppColumnsDescriptorWrapper.FieldDescriptor;
import column.WebColumnOptionData;

import java.util.List;

import app.flags.MarketDataField;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.LayoutType;
import app.shared.ui.table.WidthsProvider;
import app.tablemodel.ListItem;

import res.ViewIds;

import text.CoreUtils;

/**
 * A column described by the web-app column descriptor (WebAppColumnsDescriptorWrapper): its id is
 * the descriptor id, its fields are the descriptor's fields and the cells show the row's text for
 * those fields' fix tags. A column whose id the descriptor does not know has a null descriptor.
 */
public class WebAppColumn<T extends ListItem> extends Column implements WidthsProvider {
    public final LayoutType layoutType;
    public final ColumnDescriptor descriptor;

    public WebAppColumn(String id, LayoutType layoutType) {
        this(id, layoutType, findDescriptor(id));
    }

    private WebAppColumn(String id, LayoutType layoutType, ColumnDescriptor descriptor) {
        super(id, weightOf(descriptor), descriptor != null ? descriptor.getGravity() : Integer.MAX_VALUE, -1,
                descriptor != null ? descriptor.getDisplayName() : id);
        this.layoutType = layoutType;
        this.descriptor = descriptor;
    }

    public static ColumnDescriptor findDescriptor(String id) {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        return wrapper != null ? wrapper.getColumnsById().get(id) : null;
    }

    /** The WIDTH option's value when the descriptor gives one, else the default weight (100). */
    private static int weightOf(ColumnDescriptor descriptor) {
        if (descriptor != null) {
            WebColumnOptionData width = WebColumnOptionData.findOption(descriptor.getOptions(), WebColumnOptionData.Type.WIDTH);
            if (width != null && CoreUtils.isNotEmpty(width.getValue())) {
                try {
                    return Integer.parseInt(width.getValue().trim());
                } catch (NumberFormatException e) {
                    // not a number: the default weight
                }
            }
        }
        return 100;
    }

    public static boolean hasWebAppColumn(List columns) {
        if (columns != null) {
            for (Object column : columns) {
                if (column instanceof WebAppColumn) {
                    return true;
                }
            }
        }
        return false;
    }

    public ColumnDescriptor getDescriptor() {
        return descriptor;
    }

    public ColumnDescriptor getColumnData() {
        return descriptor;
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public List<FieldDescriptor> getFields() {
        return descriptor != null ? descriptor.getFields() : java.util.Collections.<FieldDescriptor>emptyList();
    }

    public List<DisplayRules> getDisplayRules() {
        return descriptor != null ? descriptor.getDisplayRules() : java.util.Collections.<DisplayRules>emptyList();
    }

    public boolean hasDisplayRule(DisplayRules rule) {
        return getDisplayRules().contains(rule);
    }

    /** The fix tags of the column's fields. */
    @Override
    public Integer[] getFieldIds() {
        List<FieldDescriptor> fields = getFields();
        Integer[] ids = new Integer[fields.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = fields.get(i).getFixTag();
        }
        return ids;
    }

    /** The instrument column is kept at the front of the layout. */
    public boolean isPinned() {
        return ColumnDefaults.isInstrumentDescriptor(descriptor);
    }

    public boolean isFrozen() {
        return descriptor != null && descriptor.isShownInChooser();
    }

    /** An ask column: tapping it buys. */
    public boolean isFlagged() {
        for (Integer id : getFieldIds()) {
            if (MarketDataField.ASK.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** A column the server can sort by shows its header highlighted. */
    public boolean hasHeaderHighlight() {
        return descriptor != null && !descriptor.getSortOptions().isEmpty();
    }

    public boolean supportsAbsSort() {
        return descriptor != null && WebColumnOptionData.containsOption(descriptor.getOptions(), WebColumnOptionData.Type.SERVER_ABS_SORTING);
    }

    /** The key the web sorting uses: the column id. */
    public String getWebSortKey() {
        return descriptor != null ? descriptor.getId() : getKey();
    }

    /** The key the server sorting uses. */
    public String getSortKey() {
        return descriptor != null ? descriptor.getServerSortKey() : null;
    }

    @Override
    public String getLabel() {
        return descriptor != null ? descriptor.getDisplayName() : getKey();
    }

    /** The item's text for one field of the column. */
    public String getColumnValue(T item, int fixTag, ToggleState toggleState) {
        return item != null ? item.getColumnText(fixTag, toggleState) : null;
    }

    /** The item's text for the column's first field. */
    public String getColumnText(T item, ToggleState toggleState) {
        List<FieldDescriptor> fields = getFields();
        return fields.isEmpty() ? null : getColumnValue(item, fields.get(0).getFixTag(), toggleState);
    }

    @Override
    public ColumnBase createCell(View container) {
        return createCellFor(container, false);
    }

    @Override
    public ColumnBase createCellFor(View container, boolean twoRowCombine) {
        String table = layoutType != null ? layoutType.getName() : null;
        if (hasDisplayRule(DisplayRules.COMBINE_NEWLINE)) {
            return new MultiRowColumn(this, container, ViewIds.columnValue, 0, twoRowCombine);
        }
        if (CoreUtils.stringsEqual(table, "PORTFOLIO") || CoreUtils.stringsEqual(table, "PARTITIONED_PORTFOLIO")) {
            return new PortfolioTextColumn(this, container, ViewIds.columnValue, 0, twoRowCombine);
        }
        if (CoreUtils.stringsEqual(table, "TRADES")) {
            return new SuperscriptFlagColumn(this, container, ViewIds.columnValue, 0, twoRowCombine);
        }
        return new ColumnViewHolder(this, container, ViewIds.columnValue, 0, twoRowCombine);
    }
}
