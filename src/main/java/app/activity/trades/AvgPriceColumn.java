/*
 * Defines a trade-table column whose cell text is the trade record's reason value, with its weight
 * and both labels read from Android resources.
 */
package app.activity.trades;

import app.compat.AndroidResources;

import sab.gt.app.R;

public class AvgPriceColumn extends AbstractTradeColumn
{
  public static final int COLUMN_WEIGHT = AndroidResources.getInteger(R.integer.trade_avg_price_column_weight);

  public AvgPriceColumn()
  {
    // Passes the key "t.ap", the resource weight, 5 and the long title to the base column, while
    // getHeaderText supplies the shorter header label.
    super("t.ap", COLUMN_WEIGHT, 5, AndroidResources.getString(R.string.AVG_PRICE));
  }

  @Override public String getHeaderText()
  {
    return AndroidResources.getString(R.string.AVG_PX);
  }

  @Override public String columnText(TradeRow row)
  {
    return row.getTrade().getReason();
  }

  /** {@inheritDoc} */
  @Override public Integer[] getFieldIds()
  {
    return new Integer[]{6};
  }
}
