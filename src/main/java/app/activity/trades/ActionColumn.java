/*
 * Defines the action column, which turns a trade's time-in-force code into a SecurityEventType and
 * shows that type's tertiary label in a cell colored by trade side. Its detail value is the raw
 * code string, not the label, so the displayed text and the detail value can differ for the same
 * row.
 */
package app.activity.trades;

import android.view.View;

import rentenex.TradeRecord;

import sab.gt.app.R;
import app.shared.ui.table.ColumnBase;

import app.compat.AndroidResources;

import app.sorting.ValueComparator;

import control.SecurityEventType;

public class ActionColumn extends AbstractTradeColumn {

    /**
     * The weight is read from an integer resource when the class is loaded.
     */
    public static final int ACTION_WEIGHT  = AndroidResources.getInteger(R.integer.trade_action_column_weight);

    public ActionColumn() {
        super("t.ac", ACTION_WEIGHT, 5, AndroidResources.getString(R.string.ACTION));
        // This column uses its own row layout and text field id, unlike the other trade columns,
        // and its rows sort as strings.
        setActionId(R.layout.trade_row_action_column);
        setIconRes(R.id.action_text_field);
        setSortOrder(ValueComparator.STRING_ORDER);
    }

    @Override
    public String columnText(TradeRow tradeRow) {
        SecurityEventType eventType = null;
        TradeRecord trade = tradeRow.getTrade();
        if (trade != null && trade.getTimeInForce() != null) {
            // If fromCode finds no matching type, eventType stays null and the cell shows null.
            eventType = SecurityEventType.fromCode(trade.getTimeInForce());
        }

        return eventType != null ? eventType.getTertiaryLabel() : null;
    }
    @Override
    public Object cellValue(TradeRow row) {
        TradeRecord trade = row.getTrade();
        // Like columnText, this gives null when the trade or its time-in-force is null.
        return trade != null && trade.getTimeInForce() != null ? trade.getTimeInForce().toString() : null;
    }

    @Override
    public Integer[] getWidths() { return new Integer[]{2}; }

    @Override
    public ColumnBase createCell(View parent) {
        int r_id = getIconRes();
        // The parent view also serves as the root view whose context ActionCell uses to resolve
        // side colors.
        return new ActionCell(this, parent, r_id, getWeight(), parent);
    }
}
