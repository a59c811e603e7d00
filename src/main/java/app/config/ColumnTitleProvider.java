package app.config;

import app.shared.columnchooser.ToggleState;

/**
 * A row whose column texts depend on the toggle state (the column chooser reads them). Its
 * implementers are table rows: ListItem gives getColumnText.
 */
public interface ColumnTitleProvider {
    String getColumnText(int column, ToggleState toggleState);

    /** The text of one cell; by default the column text. */
    default String getCellText(int column, ToggleState toggleState) {
        return getColumnText(column, toggleState);
    }
}
