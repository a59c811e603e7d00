/*
 * Shows a position's or record's calendar-days value in the portfolio table and requests the
 * CALENDAR_DAYS market-data field. The two static factories build a regular column with id
 * "p.cldr.days" and a summary column with id "pp.cldr.days", and both pass the same headerId as
 * their view id. Cell text comes from Position.calendarDays() or Record.calendarDays(). The cell
 * holder gets each position's text through the outer column's cellText and also sets that text as
 * the cell view's description.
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
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.ColorizedColumn;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

public class CalendarDaysColumn extends PortfolioColumn
{
   /**
    * Read once when the class is initialised. It is the view id for both the regular and the
    * summary column, because this class has no separate summary header id.
    */
   public static final int headerId = AndroidResources.getInteger(LabelKeys.calendar_days_column);

   public CalendarDaysColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.calendar_days_cell, new String[] {AndroidResources.getString(StringIds.calendar_days)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new CalendarDaysColumn("p.cldr.days", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new CalendarDaysColumn("pp.cldr.days", headerId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.CALENDAR_DAYS};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.calendar_days_full);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.calendarDays();
   }

   @Override
   public CellHolder createCellHolder(View cellView)
   {
      return new CellHolder(cellView, textViewId(), cellWeight())
         {
            @Override
            public void bind(ListItem item, int pos)
            {
               // Pips are applied after super.bind here, while most pip-using columns in this
               // package apply them before it.
               super.bind(item, pos);
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), getValueView(), valueText(item));
            }

            @Override
            public String textFor(Position p)
            {
               // The text comes through the outer column's cellText rather than straight from
               // portfolioText. The same string is then set as the cell view's description with
               // the "CALENDAR_DAYS_TO_LTD_COLUMN" tag before it is returned.
               String txt = CalendarDaysColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "CALENDAR_DAYS_TO_LTD_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.calendarDays();
   }
}
