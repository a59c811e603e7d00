/*
 * Renders the description column of the trades table, where each row either shows a trade's
 * description or, for a placeholder row, a full-width message. The column creates one
 * DescriptionCell per row view, and updateValue then picks between the two layouts using the row's
 * isTradeRow flag. The company-name setting in AppConfig is read on every call, both for the field
 * id and for the broker fallback.
 */
package app.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import rentenex.TradeRecord;

import sab.gt.app.R;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

import text.CoreUtils;

public class DescriptionColumn extends Column implements WidthsProvider
{
  public DescriptionColumn(String[] header)
  {
    super(100, Gravity.CENTER_VERTICAL, R.id.column_0, header);
  }

  /** {@inheritDoc} */
  @Override public Integer[] getFieldIds()
  {
    // The field id follows the company-name setting at call time: 14 when it is on,
    // Integer.MAX_VALUE when it is off.
    return new Integer[]{AppConfig.instance.shouldShowCompanyName() ? 14 : Integer.MAX_VALUE};
  }

  /** {@inheritDoc} */
  @Override public ColumnBase createCell(View row)
  {
    return new DescriptionCell(row);
  }

  /**
   * Holds the row's views, looked up once when the cell is built, so that each later bind only
   * sets text and visibility.
   */
  public static class DescriptionCell extends ColumnBase
  {
    public final TextView descriptionView;
    public final TextView noDataView;
    public final View container;
    public final View rowView;

    public DescriptionCell(View row)
    {
      super(row);
      container = row.findViewById(R.id.cell_container);
      descriptionView = row.findViewById(R.id.DESCRIPTION);
      noDataView = row.findViewById(R.id.no_data);
      rowView = row;
    }

    @Override public void updateValue(ListItem item)
    {
      // Items that are not TradeRow are ignored and leave the cell as it was.
      if (item instanceof TradeRow)
      {
        TradeRow tradeRow = (TradeRow) item;
        boolean displayDescription = tradeRow.isTradeRow();
        final boolean isViewNoData = !displayDescription;
        if (isViewNoData)
        {
          // A row whose isTradeRow is false must be a NoDataRow here, because the cast relies on
          // it.
          TradeRow.NoDataRow noData = (TradeRow.NoDataRow) item;
          final String text = noData.getMessage();
          noDataView.setText(text);
          // Widening the message to the screen width lets it span the whole row rather than the
          // width of this column.
          noDataView.getLayoutParams().width = BaseUIUtil.getScreenWidth(container.getContext());
          descriptionView.setVisibility(View.GONE);

          // Alignment 0, the NoDataRow default, centers the message; any other value aligns it to
          // the start.
          final int alignment = noData.getAlignment() == 0 ? Gravity.CENTER : Gravity.START;
          noDataView.setGravity(alignment);
        } else
        {
          TradeRecord trade = tradeRow.getTrade();

          String description = trade != null ?  trade.getSource() : null;

          // When the source is empty and the company-name setting is on, the broker is shown
          // instead.
          if (CoreUtils.isEmpty(description))
          {
            boolean showCompaniName = AppConfig.instance.shouldShowCompanyName();
            if (showCompaniName && trade != null)
            {
              description = trade.getBroker();
            }
          }

          // An empty description hides the view, so it takes no space in the row.
          descriptionView.setVisibility(CoreUtils.isNotEmpty(description) ? View.VISIBLE : View.GONE);
          descriptionView.setText(description);
        }
        // Both visibilities are set on every bind, so a recycled view switches cleanly between the
        // trade layout and the no-data layout.
        noDataView.setVisibility(isViewNoData ? View.VISIBLE : View.GONE);
        container.setVisibility(isViewNoData ? View.GONE : View.VISIBLE);

        // Rows that are not trade rows are disabled.
        rowView.setEnabled(displayDescription);
      }
    }
  }
}
