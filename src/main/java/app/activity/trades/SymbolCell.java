/*
 * Draws the symbol cell of the trades table: the base text cell plus a second line of extra info
 * holding the trade's display id. The text is cleared for forex trades, for rows without a trade
 * and for empty ids.
 */
package app.activity.trades;

import android.view.View;
import android.widget.TextView;

import rentenex.TradeRecord;

import app.tablemodel.ListItem;

import text.CoreUtils;

import app.contract2.SecType;

public class SymbolCell extends AbstractTradeColumn.TextCell
{
  public final TextView addInfo;

  public SymbolCell(SymbolColumn column, View row, int iconRes, int weight, TextView addInfo)
  {
    // TextCell is an inner class of AbstractTradeColumn, so its constructor is called through the
    // owning column instance.
    column.super(row, iconRes, weight);
    this.addInfo = addInfo;
  }

  /** {@inheritDoc} */
  @Override public void updateValue(ListItem item)
  {
    super.updateValue(item);
    // Starting with "" makes rows that are not trade rows, or that have no trade, clear text left
    // by an earlier row in a recycled view.
    String addInfoText = "";
    if (item instanceof TradeRow)
    {
      TradeRecord trade = ((TradeRow) item).getTrade();
      if (trade != null)
      {
        final String statusDisplayId = trade.getDisplayId();
        final boolean isForex = SecType.FOREX.getCode().equals(trade.getCurrency());
        // The display id is shown only when it is non-empty and the trade's currency code differs
        // from the forex code.
        if (!CoreUtils.isNotEmpty(statusDisplayId) || isForex == true)
        {
          addInfoText = "";
        } else
        {
          addInfoText = statusDisplayId;
        }
      }
    }

    addInfo.setText(addInfoText);
  }


}
