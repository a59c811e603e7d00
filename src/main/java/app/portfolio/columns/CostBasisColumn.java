/*
 * Shows a position's or record's cost basis in the portfolio table, backed by the COST_BASIS
 * market-data field. The regular column has id "p.cost.basis" with headerId, and the summary
 * column has id "pp.cost.basis" with pairedHeaderId. The cell holder applies pips before binding
 * and takes the value colour from overrideColor when one is set, or otherwise from the text and
 * colour scheme. It also returns fixed answers for the editable, flash and colorize flags, which
 * sets this column apart from the other columns here.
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

public class CostBasisColumn extends PortfolioColumn
{
   public static final int headerId = AndroidResources.getInteger(LabelKeys.cost_basis_column);
   /**
    * View id for the summary variant built by createSummaryColumn.
    */
   public static final int pairedHeaderId = AndroidResources.getInteger(LabelKeys.cost_basis_summary_column);

   public CostBasisColumn(String id, int viewId)
   {
      super(id, viewId, ViewIds.value_cell, new String[] {AndroidResources.getString(StringIds.cost_basis)});
   }

   public static Column createColumn()
   {
      return Column.applyDefaults(new CostBasisColumn("p.cost.basis", headerId));
   }

   public static Column createSummaryColumn()
   {
      return Column.applyDefaultsWithIndex(new CostBasisColumn("pp.cost.basis", pairedHeaderId));
   }

   @Override
   public Integer[] marketDataFields()
   {
      return new Integer[] {MarketDataField.COST_BASIS};
   }

   @Override
   public String fullName()
   {
      return AndroidResources.getString(StringIds.cost_basis_full);
   }

   @Override
   public String portfolioText(Position p)
   {
      return p.costBasis();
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

            // A constant true; no other cell holder in this package defines this method.
            public boolean isEditable()
            {
               return true;
            }

            @Override
            public int valueColor(ListItem item)
            {
               // Integer.MAX_VALUE means no override color is set
               int override = overrideColor(item);
               return override == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(valueText(item), colorScheme()) : override;
            }

            // A constant false, which holds for every item whatever its value.
            public boolean flashOnChange()
            {
               return false;
            }

            // Also a constant false. This holder defines no foregroundColor override, so only the
            // value colour reacts to overrideColor.
            public boolean colorizeChange()
            {
               return false;
            }

            @Override
            public String textFor(Position p)
            {
               // Sets the outer cellText result as the description with the "COST_BASIS_COLUMN"
               // tag and returns it unchanged.
               String txt = CostBasisColumn.this.cellText(p);
               BaseUIUtil.setDescriptionByMode(cellView, txt, "COST_BASIS_COLUMN");
               return txt;
            }
         };
   }

   @Override
   public String recordText(Record r)
   {
      return r.costBasis();
   }
}
