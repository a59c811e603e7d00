/*
 * Shows a position's or record's price change in the portfolio table, backed by the CHANGE
 * market-data field. The regular and summary factories differ only in the id prefix ("p.ch" and
 * "pp.ch") and in the header id used as the view id. The cell holder colours the cell as the
 * percent-change column does: overrideColor wins, and otherwise the foreground uses the base
 * holder's colour and the value colour is derived from the text. For pips, bind uses the
 * position's raw change instead of the displayed text, and it applies them before the base
 * binding.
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

public class ChangePriceColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.change_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.change_summary_column);

   public ChangePriceColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.change_cell, new String[] {AndroidResources.getString(StringIds.change)});
      Column.applyDefaults(this);
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new ChangePriceColumn("p.ch", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new ChangePriceColumn("pp.ch", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.CHANGE};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.change_full);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.change();
   }

   @Override
   public CellHolder createCellHolder(View cellView)
   {
      return new CellHolder(cellView, textViewId(), cellWeight())
         {
            // Gives the pips their input from Position.rawChange() rather than from the formatted
            // cell text. An item with no position gives "", so the pips receive an empty string
            // instead of a null.
            private String columnText(ListItem item)
            {
               Position p = PortfolioColumn.portfolioOf(item);
               return p == null ? "" : p.rawChange();
            }

            @Override
            public int foregroundColor(ListItem item, int color)
            {
               // Integer.MAX_VALUE means no override color is set
               int override = overrideColor(item);
               return override == Integer.MAX_VALUE ? super.foregroundColor(item, color) : override;
            }

            @Override
            public void bind(ListItem item, int pos)
            {
               TextView textView = getValueView();
               // Pips are applied before super.bind and are fed the raw change from columnText,
               // not valueText(item).
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), textView, columnText(item));
               super.bind(item, pos);
            }

            @Override
            public int valueColor(ListItem item)
            {
               // Same override check as foregroundColor. Without an override, the colour resource
               // comes from the displayed valueText(item) and colorScheme(), not from the raw
               // change used for the pips.
               int override = overrideColor(item);
               return override == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(valueText(item), colorScheme()) : override;
            }

            @Override
            public String textFor(Position p)
            {
               // Sets the outer cellText result as the cell's description with the
               // "CHANGE_PRICE_COLUMN" tag and returns the same string.
               String txt = ChangePriceColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "CHANGE_PRICE_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.change();
   }
}
