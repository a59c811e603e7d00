/*
 * Callback that scrolls a list to a position; NO_OP ignores every request.
 */
package app.shared.ui.table;

public interface RowScroller {
    RowScroller NO_OP = (position -> {});

    void scrollTo(int position);
}
