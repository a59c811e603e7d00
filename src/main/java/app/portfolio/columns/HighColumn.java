/*
 * Shows a position's or record's high value in the portfolio table, backed by the HIGH market-data
 * field. The regular column (id "p.high") uses headerId, and the summary column (id "pp.high")
 * uses pairedHeaderId. No fullName override is given, so the base column's full name applies. The
 * cell holder applies pips from the displayed text before the base binding and sets the
 * description as it returns the text.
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

public class HighColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.high_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.high_summary_column);

   public HighColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.value_cell, new String[] {AndroidResources.getString(StringIds.high)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new HighColumn("p.high", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new HighColumn("pp.high", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.HIGH};
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.high();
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
               // Pips are computed from valueText(item), the text shown in the cell, before
               // super.bind runs.
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), textView, valueText(item));
               super.bind(item, pos);
            }

            @Override
            public String textFor(Position p)
            {
               // The outer cellText result is set as the description with the "HIGH_COLUMN" tag,
               // and then returned.
               String txt = HighColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "HIGH_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.high();
   }
}
