/*
 * Trade row that always reports itself selected, with row type 2.
 */
package app.trades;

import app.activity.trades.TradeRow;

public final class GfisRowType extends TradeRow.BaseTradeRow {

  @Override
  public boolean isSelected() {
    return true;
  }

  @Override
  public int getRowType() {
    return 2;
  }
}
