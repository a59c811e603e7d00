/*
 * Defines the exchange column, whose cell text is the trade's raw quantity value, with a width
 * hint of 10 and a longer value text taken from the EXCHANGE string resource.
 */
package app.activity.trades;

import sab.gt.app.R;

import app.compat.AndroidResources;

public class ExchangeColumn extends AbstractTradeColumn {

    public static final int EXCHANGE_WEIGHT = AndroidResources.getInteger(R.integer.trade_exchange_column_weight);

    public ExchangeColumn() {
        super("t.ex", EXCHANGE_WEIGHT, 5, AndroidResources.getString(R.string.EXCH));
    }

    @Override
    public String columnText(TradeRow tradeRow) { return tradeRow.getTrade().getRawQuantity(); }

    @Override
    public Integer[] getWidths() { return new Integer[]{10}; }

    @Override
    public String getValueText() { return AndroidResources.getString(R.string.EXCHANGE); }

}
