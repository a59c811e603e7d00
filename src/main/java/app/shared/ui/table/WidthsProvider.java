package app.shared.ui.table;

/**
 * Supplies the width of every column at once.
 */
public interface WidthsProvider {
    Integer[] getWidths();
}
