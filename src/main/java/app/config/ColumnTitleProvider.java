package app.config;

import app.shared.columnchooser.ToggleState;

/**
 * Column titles and labels depend on the toggle state.
 */
public interface ColumnTitleProvider {
    String getColumnTitle(int position, ToggleState toggleState);

    String getColumnLabel(int columnType, ToggleState mode);
}
