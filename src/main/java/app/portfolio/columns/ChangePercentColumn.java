/*
 * Shows a position's or record's percent change in the portfolio table, backed by the
 * CHANGE_PERCENT market-data field. The regular column (id "p.ch.pct") uses headerId as its view
 * id, and the summary column (id "pp.ch.pct") uses pairedHeaderId. The cell holder applies one
 * colour rule to both the foreground and the value colour: a per-item colour from overrideColor
 * wins whenever it is set. Without an override, the foreground falls back to the base holder's
 * colour, and the value colour is derived from the displayed text and the column's colour scheme.
 * No pips are drawn.
 */
package app.portfolio.columns;

import android.view.View;

import app.compat.AndroidResources;
import control.Record;
import app.flags.MarketDataField;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

public class ChangePercentColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.change_percent_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.change_percent_summary_column);

   public ChangePercentColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.percent_cell, new String[] {AndroidResources.getString(StringIds.change_percent)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new ChangePercentColumn("p.ch.pct", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new ChangePercentColumn("pp.ch.pct", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.CHANGE_PERCENT};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.change_percent_full);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.changePercent();
   }

   @Override
   public CellHolder createCellHolder(View cellView)
   {
      return new CellHolder(cellView, textViewId(), cellWeight())
         {
            @Override
            public int foregroundColor(ListItem item, int color)
            {
               // Integer.MAX_VALUE means no override color is set
               int override = overrideColor(item);
               return override == Integer.MAX_VALUE ? super.foregroundColor(item, color) : override;
            }

            @Override
            public int valueColor(ListItem item)
            {
               // Uses the same sentinel check as foregroundColor. When no override is set,
               // BaseUIUtil picks the colour resource from valueText(item) and colorScheme(), so
               // the colour follows the text actually shown in the cell.
               int override = overrideColor(item);
               return override == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(valueText(item), colorScheme()) : override;
            }

            @Override
            public String textFor(Position p)
            {
               // The text from the outer cellText is also set as the view's description with the
               // "CHANGE_PERCENT_COLUMN" tag, and then returned unchanged.
               String txt = ChangePercentColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "CHANGE_PERCENT_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.changePercent();
   }
}
