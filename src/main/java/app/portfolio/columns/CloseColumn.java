/*
 * Shows a position's or record's close value in the portfolio table, backed by the CLOSE
 * market-data field. The regular column (id "p.close") uses headerId as its view id, and the
 * summary column (id "pp.close") uses pairedHeaderId. No fullName override is given, so the full
 * name is whatever the base column supplies. The cell holder applies pips from the displayed text
 * before the base binding, and it sets the description as it returns the text.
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

public class CloseColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.close_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.close_summary_column);

   public CloseColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.value_cell, new String[] {AndroidResources.getString(StringIds.close)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new CloseColumn("p.close", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new CloseColumn("pp.close", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.CLOSE};
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.close();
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
               // Pips are computed from the same valueText the cell displays and are applied
               // before super.bind runs.
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), textView, valueText(item));
               super.bind(item, pos);
            }

            @Override
            public String textFor(Position p)
            {
               // The outer cellText result is also set as the description with the "CLOSE_COLUMN"
               // tag, and then returned.
               String txt = CloseColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "CLOSE_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.close();
   }
}
