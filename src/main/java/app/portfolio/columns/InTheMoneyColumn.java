/*
 * Shows a position's or record's in-the-money value in the portfolio table, backed by the
 * IN_THE_MONEY market-data field. Both text paths format the value through
 * BaseUIUtil.formatNullableDouble. The cell holder finds the text view and resolves the highlight
 * colour once, when the holder is created. On each bind it draws pips, runs the base binding, and
 * then sets the cell background from whether the position's text is blank. As in several other
 * columns here, the constructor applies Column defaults and the factories apply them again.
 */
package app.portfolio.columns;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import control.Record;
import app.flags.MarketDataField;
import portfolio.Position;
import res.ColorIds;
import res.LabelKeys;
import res.StringIds;
import res.ViewIds;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.ColorizedColumn;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import text.CoreUtils;

public class InTheMoneyColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.in_the_money_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.in_the_money_summary_column);

   public InTheMoneyColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.value_cell, new String[] {AndroidResources.getString(StringIds.in_the_money)});
      Column.applyDefaults(this);
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new InTheMoneyColumn("p.in.the.money", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new InTheMoneyColumn("pp.in.the.money", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.IN_THE_MONEY};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.in_the_money_full);
   }

   @Override
   public String recordText(Record r)
   {
      // Record and position text both go through formatNullableDouble, so the two paths format the
      // value the same way.
      return BaseUIUtil.formatNullableDouble(r.inTheMoney());
   }

   @Override
   public String portfolioText(Position p)
   {
      return BaseUIUtil.formatNullableDouble(p.inTheMoney());
   }

   @Override
   public CellHolder createCellHolder(View cellView)
   {
      // Looked up once per holder. The anonymous holder captures this view for pips instead of
      // calling getValueView() on each bind.
      TextView textView = (TextView)cellView.findViewById(textViewId());
      // The theme colour is resolved once, from the text view's context, when the holder is
      // created, rather than on every bind.
      final int zeroColor = BaseUIUtil.getThemeColor(textView.getContext(), ColorIds.in_the_money_highlight);
      return new CellHolder(cellView, textViewId(), cellWeight())
         {
            @Override
            public String textFor(Position p)
            {
               String txt = InTheMoneyColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "IN_THE_MONEY_COLUMN");
               return txt;
            }

            @Override
            public void bind(ListItem item, int pos)
            {
               // Pips are applied to the captured text view before super.bind runs.
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), textView, valueText(item));
               super.bind(item, pos);
               // the cell background depends on the displayed text
               Position p = PortfolioColumn.portfolioOf(item);
               // textFor runs again here, so the description is set once more. A missing position
               // or blank text (such as "" or only spaces) takes the else branch and sets the
               // background to 0. Because both branches set the background, each bind overwrites
               // whatever colour was there before.
               if (p != null && CoreUtils.isNotBlank(textFor(p)))
               {
                  applyBackgroundColor(zeroColor);
               }
               else
               {
                  applyBackgroundColor(0);
               }
            }
         };
   }
}
