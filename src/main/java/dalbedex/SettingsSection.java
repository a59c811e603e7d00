/*
 * Keeps one group of settings rows and the value last chosen for it, and turns incoming values
 * into row selections. Values enter through selectRow or setValues. An accepted value selects its
 * row through applySelection, which asks the owning tab to clear earlier selections and refresh
 * every row view. A refused value makes the tab look for another row matching a remembered value.
 * Tab calls and focus requests happen only once bindView has set attached.
 */
package dalbedex;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import sab.gt.app.R;
import text.CoreUtils;

public class SettingsSection {
    public final int titleRes;
    public final int containerId;
    public final String name;
    public final SettingsRow[] rows;
    public final Activity activity;
    public final boolean mandatory;
    /**
     * Last accepted value. selectRow sets it, and clearSelection empties it, including when the
     * tab runs a resetting applySelection.
     */
    public String selectedValue;
    public ViewGroup container;
    public DalbeDexTab tab;
    public boolean attached;

    public SettingsSection(Activity activity, String name, boolean mandatory, SettingsRow... rows) {
        // Integer.MAX_VALUE marks both ids as absent, so no title is set and the rows go straight
        // into the tab content.
        this(activity, name, mandatory, Integer.MAX_VALUE, Integer.MAX_VALUE, rows);
    }

    public SettingsSection(Activity activity, String name, boolean mandatory, int titleRes, int containerId, SettingsRow... rows) {
        this.name = name;
        this.titleRes = titleRes;
        this.containerId = containerId;
        this.rows = rows;
        this.activity = activity;
        this.mandatory = mandatory;
    }

    /**
     * Sends the text typed into the first flagged row back through selectRow, but only while that
     * row is the selected one.
     */
    public void commitEntry() {
        SettingsRow row = findActiveRow();
        if (row != null && row.isSelected()) {
            selectRow(row, row.getValueEditor().getText().toString());
        }
    }

    public void clearSelection() {
        this.selectedValue = null;
    }

    public void deselectAll() {
        SettingsRow[] allRows = this.rows;
        int count = allRows.length;

        for(int index = 0; index < count; ++index) {
            SettingsRow row = allRows[index];
            row.setSelected(false);
        }

    }

    /**
     * Returns the first flagged (custom value) row, or null when there is none or the array is empty.
     */
    public SettingsRow findActiveRow() {
        SettingsRow[] allRows = this.rows;
        int count = allRows.length;
        int index = 0;

        SettingsRow row;
        do {
            if(index >= count) {
                return null;
            }

            row = allRows[index];
            ++index;
        } while(!row.isFlagged());

        return row;
    }

    /**
     * An exact value match wins; otherwise the last flagged row seen is returned. Example: with
     * rows [A flagged, B valued "x", C flagged], "x" returns B while "y" returns C. An empty
     * selectedValue returns null.
     */
    public final SettingsRow findMatchingRow() {
        if(CoreUtils.isEmpty(this.selectedValue)) {
            return null;
        } else {
            SettingsRow fallback = null;
            SettingsRow[] allRows = this.rows;
            int count = allRows.length;
            int i = 0;

            while(i < count) {
                SettingsRow row = allRows[i];
                if(row.isFlagged()) {
                    fallback = row;
                }

                ++i;
                if(CoreUtils.stringsEqual(row.getValue(), this.selectedValue)) {
                    return row;
                }
            }

            return fallback;
        }
    }

    public SettingsRow findSelectedRow() {
        SettingsRow[] allRows = this.rows;
        int count = allRows.length;
        int index = 0;

        SettingsRow row;
        do {
            if(index >= count) {
                return null;
            }

            row = allRows[index];
            ++index;
        } while(!row.isSelected());

        return row;
    }

    /**
     * Gives null both when no row is selected and when the selected row does not accept its own
     * value.
     */
    public String getSelectedValue() {
        SettingsRow row = this.findSelectedRow();
        return row != null && row.isValidValue()? row.getValue() : null;
    }

    public String getName() {
        return this.name;
    }

    public void bindView(ViewGroup content, DalbeDexTab tab) {
        this.tab = tab;
        // When a container id is given, it must exist in content. The container must hold a
        // LinearLayout with id rows, because neither lookup is null-checked.
        this.container = this.containerId != Integer.MAX_VALUE? (ViewGroup)content.findViewById(this.containerId) : content;
        TextView titleView = (TextView)this.container.findViewById(R.id.title);
        if(titleView != null && this.titleRes != Integer.MAX_VALUE) {
            titleView.setText(this.titleRes);
        }

        LinearLayout rowsView = (LinearLayout)this.container.findViewById(R.id.rows);
        SettingsRow[] allRows = this.rows;
        int count = allRows.length;

        for(int index = 0; index < count; ++index) {
            SettingsRow row = allRows[index];
            rowsView.addView(row.inflateView(this.activity, this));
        }

        // From here on, selections notify the tab and move focus.
        this.attached = true;
    }

    public boolean isValid() {
        SettingsRow[] allRows = this.rows;
        int count = allRows.length;

        // Only the first selected row decides; no selection counts as valid.
        for(int index = 0; index < count; ++index) {
            SettingsRow row = allRows[index];
            if(row.isSelected()) {
                return CoreUtils.isNotEmpty(row.getValue()) && row.isValidValue();
            }
        }

        return true;
    }

    public void selectRow(SettingsRow row, String value) {
        row.setValue(value);
        // An empty or refused value selects nothing, and the fallback branch needs tab, which only
        // bindView sets.
        if(CoreUtils.isNotEmpty(value) && row.isValueAccepted(value)) {
            this.applySelection(row, true);
            // Assigned after applySelection, because that call's reset can clear selectedValue.
            this.selectedValue = value;
            if(this.attached && !row.isFlagged()) {
                row.getFocusRequester().requestFocus();
            }
        } else {
            this.tab.selectNext(this);
        }

    }

    /**
     * The value is written into the row before applySelection, which clears selectedValue through
     * the tab when attached. The boolean result tells the tab whether to stop searching.
     */
    public boolean selectMatchingRow() {
        SettingsRow row = this.findMatchingRow();
        if(row != null) {
            row.setValue(this.selectedValue);
            this.applySelection(row, true);
            if(this.attached && !row.isFlagged()) {
                row.getFocusRequester().requestFocus();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The order matters. Earlier selections are cleared before this row is marked, otherwise the
     * reset would undo the new mark, and the view refresh comes last.
     */
    public void applySelection(SettingsRow row, boolean reset) {
        if(this.attached) {
            this.tab.resetSection(this, reset);
        }

        if(row.isCheckboxRow()) {
            // Only a case-insensitive "true" checks a checkbox row.
            row.setSelected(Boolean.parseBoolean(row.getValue()));
        } else {
            row.setSelected(true);
        }

        if(this.attached) {
            this.tab.resetAll();
        }

    }

    /**
     * tempValue names a row to select, and value is text for the flagged row. With tempValue "a",
     * a row named "a" is selected with "a" and the last flagged row receives value. If no row is
     * named "a", the last flagged row and the last checkbox row are each selected with "a".
     */
    public void setValues(String tempValue, String value) {
        boolean matched = false;
        SettingsRow row;
        if(CoreUtils.isNotEmpty(tempValue)) {
            SettingsRow active = null;
            row = null;
            SettingsRow[] allRows = this.rows;
            int count = allRows.length;
            int index = 0;

            while(index < count) {
                SettingsRow candidate = allRows[index];
                if(candidate.isFlagged()) {
                    active = candidate;
                }

                if(candidate.isCheckboxRow()) {
                    row = candidate;
                }

                // Every row with a matching name is selected, not only the first one.
                if(CoreUtils.stringsEqual(tempValue, candidate.getName())) {
                    matched = true;
                    this.selectRow(candidate, tempValue);
                }

                ++index;
            }

            if(active != null) {
                if(matched) {
                    active.setValue(value);
                } else {
                    this.selectRow(active, tempValue);
                }
            }

            if(row != null && !matched) {
                this.selectRow(row, tempValue);
            }
        } else if(CoreUtils.isNotEmpty(value)) {
            row = this.findActiveRow();
            if(row != null) {
                row.setValue(value);
            }
        }

    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public void resetRows() {
        SettingsRow[] allRows = this.rows;
        int count = allRows.length;

        for(int index = 0; index < count; ++index) {
            SettingsRow row = allRows[index];
            row.updateView();
        }

    }
}
