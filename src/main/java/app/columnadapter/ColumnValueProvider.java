/*
 * Binds one table column to one record so a list row can show it. getCellText reads the record's
 * field at the given column index, gives null when no record is set, and ignores the toggle state.
 */
package app.columnadapter;

import app.config.ColumnTitleProvider;

import control.Record;

import app.shared.columnchooser.ToggleState;
import app.shared.columnchooser.WebAppColumn;

import app.tablemodel.ListItem;

public class ColumnValueProvider extends ListItem implements ColumnTitleProvider {

    public final WebAppColumn column;
    public final Record record;

    public ColumnValueProvider(WebAppColumn column, Record record) {
        this.column = column;
        this.record = record;
    }

    public WebAppColumn getColumn() {
        return column;
    }

    @Override
    public String getCellText(int col, ToggleState ts) {
        return (record != null ? record.getFieldValue(col) : null);
    }
}
