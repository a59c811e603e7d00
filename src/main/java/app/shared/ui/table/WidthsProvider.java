package app.shared.ui.table;

/**
 * Supplies the width of every column at once.
 * The columns give these ids under either name, getWidths() or getFieldIds(): a column implements one
 * of the two and the other returns the same array.
 */
public interface WidthsProvider {
    default Integer[] getWidths() {
        return getFieldIds();
    }

    default Integer[] getFieldIds() {
        return getWidths();
    }
}
