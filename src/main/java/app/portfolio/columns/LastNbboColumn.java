/*
 * Shows a position's or record's last-NBBO value in the portfolio table. It requests two
 * market-data fields, LAST_NBBO and LAST_NBBO_EXCHANGE, but the text comes only from lastNbbo() on
 * Position or Record. The regular column (id "p.lst.nbbo.ec") uses headerId, and the summary
 * column (id "pp.lst.nbbo.ec") uses pairedHeaderId. The cell holder is a PortfolioTextColumn
 * rather than a plain CellHolder, so it overrides formatValue instead of textFor and draws no
 * pips.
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
import app.shared.ui.table.PortfolioTextColumn;
import app.shared.util.BaseUIUtil;

public class LastNbboColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.last_nbbo_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.last_nbbo_summary_column);

   public LastNbboColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.value_cell, new String[] {AndroidResources.getString(StringIds.last_nbbo)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new LastNbboColumn("p.lst.nbbo.ec", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new LastNbboColumn("pp.lst.nbbo.ec", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      // Two fields are requested in this order, although the displayed text reads only lastNbbo().
      return new Integer[] {MarketDataField.LAST_NBBO, MarketDataField.LAST_NBBO_EXCHANGE};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.last_nbbo_full);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.lastNbbo();
   }

   @Override
   public CellHolder createCellHolder(View cellView)
   {
      return new PortfolioTextColumn(cellView, textViewId(), cellWeight())
         {
            @Override
            public String formatValue(Position p)
            {
               // In the PortfolioTextColumn holder, formatValue has the role textFor has in the
               // other columns. It takes the outer cellText result, sets it as the description
               // with the "LAST_NBBO_COLUMN" tag, and returns it.
               String txt = LastNbboColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "LAST_NBBO_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.lastNbbo();
   }
}
