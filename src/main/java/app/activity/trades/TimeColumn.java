/*
 * Defines the trades table's time column, showing each row's formatted time text sorted by string
 * order, with its weight and title read from resources.
 */
package app.activity.trades;

import app.compat.AndroidResources;

import sab.gt.app.R;

import app.sorting.ValueComparator;

public class TimeColumn extends AbstractTradeColumn
{
  public static final int COLUMN_WEIGHT = AndroidResources.getInteger(R.integer.trade_time_column_weight);

  public TimeColumn()
  {
    super("t.tm", COLUMN_WEIGHT, 3, AndroidResources.getString(R.string.TIME));
    // Sorting is by string order, so rows are ordered by the formatted text and not by the
    // underlying time value.
    setSortOrder(ValueComparator.STRING_ORDER);
    // Both values are layout resources, passed as the default index and as the action id.
    setDefaultIndex(R.layout.table_header_cell);
    setActionId(R.layout.time_cell_trades);
  }


  @Override public String columnText(TradeRow row)
  {
    return row.getTimeText();
  }

  /** {@inheritDoc} */
  @Override public Integer[] getFieldIds()
  {
    return new Integer[]{4};
  }
}
