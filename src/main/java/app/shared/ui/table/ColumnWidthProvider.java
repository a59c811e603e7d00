package app.shared.ui.table;

/**
 * Supplies one column's width, and the width spec the row was last measured with (children size
 * their columns from it).
 */
public interface ColumnWidthProvider {
    int getWidth();

    int getWidthMeasureSpec();
}
