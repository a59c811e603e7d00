/*
 * Defines the text cell for the action column, which also colors the action text with the trade
 * side's color, resolved from the root view's context.
 */
package app.activity.trades;

import android.view.View;

import app.tablemodel.ListItem;

public class ActionCell extends AbstractTradeColumn.TextCell {

    private final ActionColumn column;
    private final View rootView;

    public ActionCell(ActionColumn column, View parent, int r_id, int weight, View rootView) {
        // The qualified super call binds the inner TextCell to this ActionColumn, so the inherited
        // text and gravity come from that column.
        column.super(parent, r_id, weight);
        this.column = column;
        this.rootView = rootView;
    }

    @Override
    public void updateValue(ListItem row) {
        super.updateValue(row);
        // The color is only set for rows that have a trade. Rows without one keep whatever color
        // the view already had.
        if (row instanceof TradeRow) {
            TradeRow tradeRow = (TradeRow) row;
            if (tradeRow.getTrade() != null) {
                int color = tradeRow.getSideColor(rootView.getContext());
                getTextView().setTextColor(color);
            }
        }
    }
}
