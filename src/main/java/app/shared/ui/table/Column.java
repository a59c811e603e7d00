/*
 * Describes one table column: its key, header view id, layout weight and gravity, sort comparator,
 * and a list of display values of which one is selected. The selected index is loaded from and
 * written back to one shared key/value string in AppConfig, keyed by the column's preferenceId; a
 * preferenceId of -1 turns both off. Subclasses implement createCell, which builds the per-row
 * ColumnBase cell that adapters bind items to. The static applyDefaults helpers set the action id,
 * icon res, default index and sort order on a newly built column and return it for chaining.
 */
package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;
import app.requests.PairListUtil;
import res.AppLimits;
import res.ViewIds;
import app.shared.persistent.AppConfig;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import text.CoreUtils;

import java.util.ArrayList;

public abstract class Column {
    public final int preferenceId;  // location in config used to save/restore text idx
    public final String key;
    public final int headerId;
    /**
     * Null means the column cannot be sorted; isSortable checks it.
     */
    public ValueComparator sortOrder;
    public int gravity;
    public int defaultIndex;
    public int selectedIndex;
    /**
     * Raw list of String display values that selectedIndex points into; setValues replaces it with
     * a new list.
     */
    public ArrayList values;
    /**
     * Percent of the screen width: TableAdapter2.layoutHeaders sizes the header as weight *
     * screenWidth / 100.
     */
    public int weight = 0;

    /**
     * Stays -1 until set, so hasAction and isSortable are false for a new column.
     */
    public int actionId = -1;
    public int iconRes = -1;

    /**
     * The default ignores flexible and delegates to createCell; TableAdapter2.createCells passes
     * whether any column is a WebAppColumn.
     */
    public ColumnBase createCellFor(View container, boolean flexible) {
        return createCell(container);
    }

    public abstract ColumnBase createCell(View container);

    public static Column applyDefaultsWithSort(Column column, ValueComparator comparator) {
        applyDefaults(column);
        column.setSortOrder(comparator);
        return column;
    }

    /**
     * After this, hasAction is true only if AppLimits.DEFAULT_ACTION_ID is above zero.
     */
    public static Column applyDefaults(Column column) {
        column.setActionId(AppLimits.DEFAULT_ACTION_ID);
        column.setIconRes(ViewIds.NO_ICON);
        return column;
    }

    public static Column applyDefaultsWithIndex(Column column) {
        applyDefaults(column);
        column.setDefaultIndex(AppLimits.DEFAULT_INDEX);
        return column;
    }

    public void setDefaultIndex(int index) {
        defaultIndex = index;
    }

    /** The layout each cell of the column is inflated from (the action id, which the table adapters inflate). */
    public void setCellLayout(int layoutId) {
        setActionId(layoutId);
    }

    /** The id of the cell's text view in that layout (the icon res, which the text cells look the view up by). */
    public void setCellTextId(int viewId) {
        setIconRes(viewId);
    }

    /** The layout of the column's header cell (the default index, which the adapters inflate as the header). */
    public void setHeaderLayout(int layoutId) {
        setDefaultIndex(layoutId);
    }

    /**
     * Same as applyDefaultsWithSort, plus defaultIndex is set to AppLimits.DEFAULT_INDEX.
     */
    public static Column applyAllDefaults(Column column, ValueComparator comparator) {
        applyDefaultsWithIndex(column);
        column.setSortOrder(comparator);
        return column;
    }

    public int getDefaultActionId() {
        return ViewIds.NO_ICON;
    }

    public int getSpan() {
        return 0;
    }

    public interface ColumnSpan {
        int span();
    }


    public String getTitle() {
        return getKey();
    }

    public boolean hasAction() {
        return actionId > 0;
    }

    public boolean isSortable() {
        // Needs both an action id above zero and a non-null comparator.
        return hasAction() && sortOrder != null;
    }

    public int getHeaderId() {
        return headerId;
    }

    public boolean isMinWidthEnforced() {
        return true;
    }

    public Column() {
        // Weight 100, left/start gravity, no header (-1) and one empty value; key becomes "no" and
        // preferenceId -1, so nothing is loaded or saved.
        this(100, Gravity.LEFT | Gravity.START, -1, "");
    }

    public boolean isToggleable() {
        return false;
    }

    public Column(String key, int weight, int gravity, int headerId, String... values) {
        this(key, -1, weight, gravity, headerId, values);
    }

    public Column(int weight, int gravity, int headerId, String... values) {
        this(-1, weight, gravity, headerId, values);
    }

    /**
     * Columns built without a key get the key "no", so they all compare equal to each other.
     */
    public Column(int preferenceId, int weight, int gravity, int headerId, String... values) {
        this("no", preferenceId, weight, gravity, headerId, values);
    }

    /**
     * Order matters: values must be set before setSelectedIndex, which checks values.size(), and
     * preferenceId before loadSavedIndex, which reads the field rather than its argument.
     */
    public Column(String key, int preferenceId, int weight, int gravity, int headerId, String... values) {
        this.key = key;
        this.headerId = headerId;
        setValues(values);
        this.weight = weight;
        this.gravity = gravity;
        this.preferenceId = preferenceId;
        defaultIndex = AppLimits.DEFAULT_INDEX;

        // The loaded index is also written straight back through saveSelectedIndex. Example: with
        // three values and a saved "5", 5 >= 3, so selectedIndex keeps its initial 0 and 0 is
        // saved.
        setSelectedIndex(loadSavedIndex(preferenceId));
    }

    /**
     * Looks up preferenceId as a key in the pair-list string; a blank config, a missing entry or a
     * non-numeric value all give 0.
     */
    public final int loadSavedIndex(int preferenceId) {
        // reload column last saved settings
        if (this.preferenceId != -1) {
            String colSettings = AppConfig.instance.getSwitchingColumnConfig();
            if (CoreUtils.isNotBlank(colSettings)) {
                String colVal = PairListUtil.getPairValue(colSettings, String.valueOf(this.preferenceId));
                if (CoreUtils.isNotBlank(colVal)) {
                    try {
                        return Integer.parseInt(colVal);
                    } catch (NumberFormatException e) {
                        // not much we can do here.
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Copies the varargs into a new list, so the caller's array is not kept.
     */
    public void setValues(String... values) {
        this.values = new ArrayList(values.length);
        for (String column : values) {
            this.values.add(column);
        }
    }

    /**
     * A null view is ignored; the header text is upper-cased with the default locale.
     */
    public void bindHeader(TextView headerView) {
        if (headerView != null) {
            headerView.setText(getHeaderText().toUpperCase());
            headerView.setGravity(getGravity());
        }
    }

    public String getHeaderText() {
        return getCurrentValue();
    }

    public ValueComparator getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(ValueComparator sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Rewrites the whole config string through PairListUtil.setPairValue with this column's
     * current index; skipped when preferenceId is -1.
     */
    public final void saveSelectedIndex() {
        if (preferenceId != -1) {
            String colSettings = AppConfig.instance.getSwitchingColumnConfig();
            String colVal = PairListUtil.setPairValue(colSettings, String.valueOf(preferenceId), String.valueOf(selectedIndex));
            AppConfig.instance.setSwitchingColumnConfig(colVal);
        }
    }

    public void setSelectedIndex(int index) {
        // An index at or past the end keeps the current selection; the selection is saved either
        // way.
        selectedIndex = index >= values.size() ? selectedIndex : index;
        saveSelectedIndex();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * No bounds check and no save; restoreIndex is the checked variant.
     */
    public void setSelectedIndexWithoutSaving(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Shows the value at the index (the table's display mode, e.g. the option chain's bid or ask
     * mode) without saving it as the user's choice; an index outside the values is ignored.
     */
    public void restoreIndex(int index) {
        if (index >= 0 && index < values.size()) {
            setSelectedIndexWithoutSaving(index);
        }
    }

    public void selectNext() {
        // Cycles and saves: with three values the index goes 0, 1, 2, then back to 0.
        selectedIndex = selectedIndex >= (values.size() - 1) ? 0 : ++selectedIndex;
        saveSelectedIndex();
    }

    /**
     * Matches with equals on the stored strings. If nothing matches, the selection stays as it
     * was. Unlike setSelectedIndex, this does not save.
     */
    public void selectValue(String key) {
        for (int i = 0 ; i < values.size(); ++i) {
            String value = (String) values.get(i);
            if (value.equals(key)) {
                selectedIndex = i;
                return;
            }
        }
    }

    public boolean hasMultipleValues() {
        return this.values.size() > 1;
    }

    public String getCurrentValue() {
        // An index past the end gives an empty string instead of throwing, for example after
        // setValues shrank the list.
        if (selectedIndex >= values.size()) {
            return "";
        }
        return (String) values.get(selectedIndex);
    }

    public ArrayList getValues() {
        return values;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses only the key, compared through CoreUtils.stringsEqual; preferenceId,
        // values and the other fields are ignored.
        if (other == this) {
            return true;
        }

        if (!(other instanceof Column)) {
            return false;
        }
        Column column = (Column) other;
        return CoreUtils.stringsEqual(key, column.key);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public int hashCode() {
        // Starts from the key's hash when the key is not blank, then adds preferenceId
        // (Integer.hashCode is the value itself) unless CoreUtils.isZeroOrMaxInt flags it.
        // Example: a blank key and preferenceId 7 give 7.
        int value = 0;
        if (CoreUtils.isNotBlank(key)) {
            value = key.hashCode();
        }
        if (!CoreUtils.isZeroOrMaxInt(preferenceId)) {
            return value + Integer.valueOf(preferenceId).hashCode();
        }
        return value;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getKey() {
        return key;
    }

    public String getValueText() {
        return getCurrentValue();
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public Object getDetailValue(ListItem entry) {
        // The base returns null; DetailColumn overrides it for DetailItems.
        return null;
    }

    public String getLabel() {
        return getKey();
    }

    public String getColumnDescription() {
        // Looks up the key in the id map of the WebAppColumnsDescriptorWrapper singleton and
        // returns the matching descriptor's id; null when there is no singleton or no entry.
        WebAppColumnsDescriptorWrapper columnsDescriptor = WebAppColumnsDescriptorWrapper.getInstance();
        if(columnsDescriptor == null) {
            return null;
        }
        WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor =
                columnsDescriptor.getColumnsById().get(getKey());
        return  (columnDescriptor != null)? columnDescriptor.getId(): null;
    }
}
