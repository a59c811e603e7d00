/*
 * Defines the instrument column of the trades table. It shows each row's title, sorts by string
 * order and builds SymbolCell cells that also fill the ADD_INFO view with the trade's display id.
 */
package app.activity.trades;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import sab.gt.app.R;
import app.shared.ui.table.ColumnBase;

import app.sorting.ValueComparator;

public class SymbolColumn extends AbstractTradeColumn
{
  public static final int COLUMN_WEIGHT = AndroidResources.getInteger(R.integer.trade_symbol_column_weight);

  public SymbolColumn()
  {
    // Passes the key "t.sy", the resource weight, 3 and the instrument title to the base column.
    super("t.sy", COLUMN_WEIGHT, 3, AndroidResources.getString(R.string.INSTRUMENT));

    // The action id is a layout resource and the icon resource is the SYMBOL view id, and
    // createCell later uses both.
    setActionId(R.layout.contract_and_addinfo_trades_new);
    setIconRes(R.id.SYMBOL);
    setSortOrder(ValueComparator.STRING_ORDER);
  }

  @Override public String columnText(TradeRow row)
  {
    // A row without a trade has a null title, so the cell gets null rather than a string.
    CharSequence title = row.getTitle();
    return title != null ? title.toString() : null;
  }

  /** {@inheritDoc} */
  @Override public Integer[] getFieldIds()
  {
    return new Integer[]{1, 15, 16, 19};
  }

  /** {@inheritDoc} */
  @Override public ColumnBase createCell(View convertView)
  {
    // As in the base's createCell, the icon resource (R.id.SYMBOL, set in the constructor) is the
    // id of the cell's text view.
    int iconRes = getIconRes();
    // The extra-info view comes from the same row view, and SymbolCell writes the display id into
    // it.
    TextView addInfo = convertView.findViewById(R.id.ADD_INFO);
    return new SymbolCell(this, convertView, iconRes, getWeight(), addInfo);
  }

}
