/*
 * Placeholder order row with no order or source row that always reports itself selected.
 */
package app.orders.ui;

public class EmptyRow extends OrderRow {
    public EmptyRow() {
        super(null, null);
    }
    @Override
    public boolean isSelected() {return true;}
}
