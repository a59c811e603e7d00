/*
 * Shows a position's or record's dividend yield in the portfolio table in a percent-style cell,
 * backed by the DIVIDEND_YIELD market-data field. The constructor applies Column defaults, and
 * each factory applies them again: applyDefaults for the regular column with id "p.dvdnd.yld", and
 * applyDefaultsWithIndex for the summary column with id "pp.dvdnd.yld". The cell holder draws pips
 * from the displayed text before the base binding and sets the description as it returns the text.
 */
package app.portfolio.columns;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import control.Record;
import app.flags.MarketDataField;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds;
import res.ViewIds;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.ColorizedColumn;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

public class DividendYieldColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.dividend_yield_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.dividend_yield_summary_column);

   public DividendYieldColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.percent_cell, new String[] {AndroidResources.getString(StringIds.dividend_yield)});
      Column.applyDefaults(this);
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new DividendYieldColumn("p.dvdnd.yld", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new DividendYieldColumn("pp.dvdnd.yld", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.DIVIDEND_YIELD};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.dividend_yield_full);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.dividendYield();
   }

   @Override
   public CellHolder createCellHolder(View cellView)
   {
      return new CellHolder(cellView, textViewId(), cellWeight())
         {
            @Override
            public void bind(ListItem item, int pos)
            {
               TextView textView = getValueView();
               // Pips are computed from the same valueText the cell shows and are applied before
               // super.bind.
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), textView, valueText(item));
               super.bind(item, pos);
            }

            @Override
            public String textFor(Position p)
            {
               // Sets the outer cellText result as the description with the "DIV_YIELD_COLUMN" tag
               // and returns it.
               String txt = DividendYieldColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "DIV_YIELD_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.dividendYield();
   }
}
