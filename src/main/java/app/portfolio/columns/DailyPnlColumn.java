/*
 * Shows a position's or record's daily P&L in the portfolio table, backed by the DAILY_PNL
 * market-data field. The regular column (id "p.daily.pnl") and the summary column (id
 * "pp.daily.pnl") differ in the header id used as the view id. Besides fullName, the class
 * overrides caption. The cell holder applies one colour rule to foreground and value colour:
 * overrideColor wins when it is set. Otherwise the foreground falls back to the base holder, and
 * the value colour is picked from the displayed text and the colour scheme. No pips are drawn.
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

public class DailyPnlColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.daily_pnl_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.daily_pnl_summary_column);

   public DailyPnlColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.value_cell, new String[] {AndroidResources.getString(StringIds.daily_pnl)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new DailyPnlColumn("p.daily.pnl", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new DailyPnlColumn("pp.daily.pnl", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.DAILY_PNL};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.daily_pnl_full);
   }

   @Override
   public String caption()
   {
      return AndroidResources.getString(StringIds.daily_pnl);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.dailyPnl();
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
               // Without an override, the colour resource is derived from valueText(item) under
               // colorScheme(), so it follows the shown text rather than a raw number.
               int override = overrideColor(item);
               return override == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(valueText(item), colorScheme()) : override;
            }

            @Override
            public String textFor(Position p)
            {
               // The outer cellText result is also set as the description with the
               // "DAILY_PNL_COLUMN" tag, and then returned.
               String txt = DailyPnlColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "DAILY_PNL_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.dailyPnl();
   }
}
