/*
 * Supplies portfolio columns for the four option Greeks through one abstract base and four nested
 * subclasses. The base fixes the header id, the percent-style cell and the cell holder. The holder
 * applies pips from the displayed text before binding and tags its description with "GREEK_COLUMN"
 * for every Greek. Each subclass supplies only its caption, its market-data field and its Position
 * and Record accessors. The two static factories map a GreekColumnType to the right subclass and
 * build either the regular column ("p." ids) or the summary column ("pp." ids).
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
import app.shared.ui.table.GreekColumn;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

public abstract class GreekValueColumn extends PortfolioColumn
{
   /**
    * Shared by all four Greek columns and by both the regular and summary variants, since the
    * constructor always passes it as the view id.
    */
   public static final int headerId = AndroidResources.getInteger(LabelKeys.greek_column);

   /**
    * Holds the first caption given to the constructor, and fullName returns it.
    */
   public String label;

   public GreekValueColumn(String id, String... datumCaptions)
   {
      super(id, headerId, ViewIds.percent_cell, datumCaptions);
      // Only the first caption is kept as the label. Calling the constructor with no captions
      // makes datumCaptions empty, and this line then throws ArrayIndexOutOfBoundsException. Every
      // nested subclass passes exactly one caption.
      label = datumCaptions[0];
   }

   public static Column createColumn(GreekColumn.GreekColumnType colType)
   {
      // Each supported type maps to one subclass with a "p."-prefixed id. A null colType throws
      // NullPointerException when the switch runs.
      switch (colType)
      {
         case DELTA:
            return Column.applyDefaults(new DeltaColumn("p.delta"));

         case THETA:
            return Column.applyDefaults(new ThetaColumn("p.theta"));

         case GAMMA:
            return Column.applyDefaults(new GammaColumn("p.gamma"));

         case VEGA:
            return Column.applyDefaults(new VegaColumn("p.vega"));

         default:
            // Any type besides DELTA, THETA, GAMMA and VEGA gives null, so callers get no column
            // for it.
            return null;
      }
   }

   public static Column createSummaryColumn(GreekColumn.GreekColumnType colType)
   {
      // Same mapping as createColumn, but with "pp."-prefixed ids and applyDefaultsWithIndex. Any
      // other type likewise gives null.
      switch (colType)
      {
         case DELTA:
            return Column.applyDefaultsWithIndex(new DeltaColumn("pp.delta"));

         case THETA:
            return Column.applyDefaultsWithIndex(new ThetaColumn("pp.theta"));

         case GAMMA:
            return Column.applyDefaultsWithIndex(new GammaColumn("pp.gamma"));

         case VEGA:
            return Column.applyDefaultsWithIndex(new VegaColumn("pp.vega"));

         default:
            return null;
      }
   }

   @Override
   public String fullName()
   {
      // Returns the caption kept in label, for example the delta string for a DeltaColumn.
      return label;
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
               // Pips are fed the displayed valueText(item) and are applied before super.bind.
               CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), textView, valueText(item));
               super.bind(item, pos);
            }

            @Override
            public String textFor(Position p)
            {
               // Every Greek shares the "GREEK_COLUMN" description tag, so the tag alone does not
               // say which Greek the cell shows.
               String txt = GreekValueColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "GREEK_COLUMN");
               return txt;
            }
         };
   }

   /**
    * Caption from StringIds.delta, field DELTA, and text from Position.delta() or Record.delta().
    */
   public static class DeltaColumn extends GreekValueColumn
   {
      public DeltaColumn(String id)
      {
         super(id, AndroidResources.getString(StringIds.delta));
      }

      @Override
      public Integer[] marketDataFields()
      {
         return new Integer[] {MarketDataField.DELTA};
      }

      @Override
      public String portfolioText(Position p)
      {
         return p.delta();
      }

      @Override
      public String recordText(Record r)
      {
         return r.delta();
      }
   }

   /**
    * Caption from StringIds.theta, field THETA, and text from Position.theta() or Record.theta().
    */
   public static class ThetaColumn extends GreekValueColumn
   {
      public ThetaColumn(String id)
      {
         super(id, AndroidResources.getString(StringIds.theta));
      }

      @Override
      public Integer[] marketDataFields()
      {
         return new Integer[] {MarketDataField.THETA};
      }

      @Override
      public String portfolioText(Position p)
      {
         return p.theta();
      }

      @Override
      public String recordText(Record r)
      {
         return r.theta();
      }
   }

   /**
    * Caption from StringIds.gamma, field GAMMA, and text from Position.gamma() or Record.gamma().
    */
   public static class GammaColumn extends GreekValueColumn
   {
      public GammaColumn(String id)
      {
         super(id, AndroidResources.getString(StringIds.gamma));
      }

      @Override
      public Integer[] marketDataFields()
      {
         return new Integer[] {MarketDataField.GAMMA};
      }

      @Override
      public String portfolioText(Position p)
      {
         return p.gamma();
      }

      @Override
      public String recordText(Record r)
      {
         return r.gamma();
      }
   }

   /**
    * Caption from StringIds.vega, field VEGA, and text from Position.vega() or Record.vega().
    */
   public static class VegaColumn extends GreekValueColumn
   {
      public VegaColumn(String id)
      {
         super(id, AndroidResources.getString(StringIds.vega));
      }

      @Override
      public Integer[] marketDataFields()
      {
         return new Integer[] {MarketDataField.VEGA};
      }

      @Override
      public String portfolioText(Position p)
      {
         return p.vega();
      }

      @Override
      public String recordText(Record r)
      {
         return r.vega();
      }
   }
}
