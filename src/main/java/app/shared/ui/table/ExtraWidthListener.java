/*
 * Callback for cells that can take additional width; ColumnViewHolder passes it to a
 * FixedColumnTextView.
 */
package app.shared.ui.table;

public interface ExtraWidthListener {
    void setExtraWidth(int extraWidth);
}
