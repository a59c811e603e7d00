/*
 * Defines the quantity column, which shows a trade's route for portfolio-move events and the
 * trade's text for everything else.
 */
package app.activity.trades;

import text.CoreUtils;

import sab.gt.app.R;

import app.compat.AndroidResources;

import control.SecurityEventType;

public class QuantityColumn extends AbstractTradeColumn {

    public static final int QTY_WEIGHT = AndroidResources.getInteger(R.integer.trade_qty_column_weight);

    public QuantityColumn() {
        super("t.qt", QTY_WEIGHT, 5, AndroidResources.getString(R.string.QTY_));
    }

    @Override
    public String columnText(TradeRow tradeRow) {
        SecurityEventType category = tradeRow.getCategory();
        String route = tradeRow.getTrade().getRoute();
        // For example, a non-blank route on a portfolio-move category returns the route. A blank
        // route, a null category, or any other category falls through to getText().
        if (CoreUtils.isNotBlank(route) && category != null && category.isPortfolioMove()) {
            return route;
        }
        return tradeRow.getTrade().getText();
    }

    @Override
    public Integer[] getWidths() { return new Integer[]{5}; }

    @Override
    public String getValueText() { return AndroidResources.getString(R.string.QUANTITY); }

}
