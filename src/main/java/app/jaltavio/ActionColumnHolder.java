/*
 * Cell of the action column. After the base text cell fills in the text, order rows get that text
 * coloured with the row's side colour, which is resolved against the content view's context.
 */
package app.jaltavio;

import android.view.View;

import app.orders.ui.OrderRow;
import app.orders.ui.TextColumn;

import app.tablemodel.ListItem;

public class ActionColumnHolder extends TextColumn.TextCell {
    private final ActionColumn column;
    private final View contentView;

    public ActionColumnHolder(ActionColumn column, View view, int colId
            , int optionalWidth, View contentView) {
        // Qualified superclass construction: the inner TextCell is bound to this column instance
        // as its enclosing object.
        column.super(view, colId, optionalWidth);
        this.column = column;
        this.contentView = contentView;
    }

    @Override
    public void updateValue(ListItem item) {
        super.updateValue(item);
        // Only order rows get the side colour; other items leave the text colour as super.updateValue set
        // it.
        if (item instanceof OrderRow) {
            final OrderRow row = ((OrderRow) item);
            getTextView().setTextColor(row.getSideColor(contentView.getContext()));
        }
    }

}
