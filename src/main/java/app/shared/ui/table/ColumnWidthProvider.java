package app.shared.ui.table;

/**
 * Supplies one column's width.
 */
public interface ColumnWidthProvider {
    int getWidth();
}
