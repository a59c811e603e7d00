/*
 * Defines the portfolio table column that shows a position's last price, or a Record's last value,
 * under the LAST header. Two factories build it for the regular and partition portfolio layouts,
 * each with its own key and width. Its cell holder decorates the text view with pips, a diamond
 * and a tick before the base text binding runs. It also sets the view's description from the same
 * text it returns, so the two always match.
 */
package app.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import app.portfolio.columns.TextColumn;

import app.compat.AndroidResources;

import control.Record;

import app.flags.MarketDataField;

import portfolio.Position;

import app.portfolio.view.PortfolioRowBase;

import sab.gt.app.R;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColorizedColumn;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

public class LastPriceColumn extends TextColumn {
    /**
     * Both widths are read once from integer resources when the class loads, and every instance
     * built by the factories shares them.
     */
    public static final int lastWidth = AndroidResources.getInteger(R.integer.portfolio_last_width_port);
    public static final int partitionLastWidth = AndroidResources.getInteger(R.integer.partition_portfolio_last_width_port);

    /**
     * str is the column key and i its width; the cell view id is fixed to R.id.column_1 with a
     * single LAST header label.
     */
    public LastPriceColumn(String str, int i) {
        super(str, i, R.id.column_1, new String[]{AndroidResources.getString(R.string.LAST)});
    }

    /**
     * Regular portfolio variant, keyed "p.lst" and passed through Column.applyDefaults.
     */
    public static Column createColumn() {
        return Column.applyDefaults(new LastPriceColumn("p.lst", lastWidth));
    }

    /**
     * Partition variant with its own key and width, passed through applyDefaultsWithIndex instead
     * of applyDefaults.
     */
    public static Column createPartitionColumn() {
        return Column.applyDefaultsWithIndex(new LastPriceColumn("pp.lst", partitionLastWidth));
    }

    @Override
    public CellHolder createCellHolder(View cellView) {
        // The cell's text view is the column's header id view (R.id.column_1), at the column's
        // weight, as the other TextColumn cells are built.
        return new CellHolder(cellView, getHeaderId(), getWeight()) {
            // Reports decorations for every row of this column.
            public boolean hasDecorations() {
                return true;
            }

            @Override
            public void bind(ListItem listItem, int i) {
                TextView textView = getValueView();
                // Decorations are applied before super.bind so the text binding runs on a
                // view already decorated for this row; the pips count the shown value's decimals.
                CellDecorations.applyPips(ColorizedColumn.asGroupColumn(listItem), textView, getValue(listItem));
                CellDecorations.setDiamond(textView, i);
                // The cast assumes each item bound here is a PortfolioRow; a row with no position
                // gets tick 0.
                Position position = ((PortfolioRowBase) listItem).getPosition();
                CellDecorations.setTick(textView, position != null ? position.lastTick() : 0);
                super.bind(listItem, i);
            }

            @Override
            public String textFor(Position position) {
                // Text comes from the outer column's cellText, so the description set on the cell
                // view is exactly the text shown.
                String cellText = LastPriceColumn.this.cellText(position);
                BaseUIUtil.setDescriptionByMode(cellView, cellText, "LAST_COLUMN");
                return cellText;
            }
        };
    }

    @Override
    public String portfolioText(Position position) {
        return position.lastPrice();
    }

    /**
     * Market data fields this column requests: FieldId0 and FieldId59.
     */
    @Override
    public Integer[] getWidths() {
        return new Integer[]{MarketDataField.FieldId0, MarketDataField.FieldId59};
    }

    /**
     * Text source used when the row shows a Record rather than a Position.
     */
    @Override
    public String recordText(Record record) {
        return record.getLast();
    }
}
