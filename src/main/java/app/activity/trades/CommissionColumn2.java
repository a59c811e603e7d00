/*
 * Defines a trade-table column that shows the trade's fee as text, with its weight and both labels
 * read from Android resources.
 */
package app.activity.trades;

import app.compat.AndroidResources;

import sab.gt.app.R;

public class CommissionColumn2 extends AbstractTradeColumn
{
  public static final int COLUMN_WEIGHT = AndroidResources.getInteger(R.integer.trade_comission_column_weight);

  public CommissionColumn2()
  {
    super("t.co", COLUMN_WEIGHT, 5, AndroidResources.getString(R.string.COMMISSION));
  }

  @Override public String getHeaderText()
  {
    return AndroidResources.getString(R.string.COMM);
  }


  /** {@inheritDoc} */
  @Override public String columnText(TradeRow row)
  {
    Double commission =  row.getTrade().getFee();
    // A trade with no fee yields null rather than the string "null"; otherwise Double.toString is
    // used, so a fee of 1.5 shows as "1.5".
    return commission == null ? null : commission.toString();
  }

  /** {@inheritDoc} */
  @Override public Integer[] getFieldIds()
  {
    return new Integer[]{11};
  }

}
