/*
 * Defines the base for the trade table's text columns: each subclass supplies columnText for a
 * TradeRow, and the base builds the cell and the detail value from it. createCell makes a TextCell
 * bound to this column, which asks the column for its text and gravity whenever a row is redrawn.
 * cellValue is what getDetailValue returns for a row, and it falls back to the displayed text
 * unless a subclass overrides it.
 */
package app.activity.trades;

import android.view.View;
import android.widget.TextView;

import app.tablemodel.ListItem;

import sab.gt.app.R;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ExtraWidthListener;
import app.shared.ui.table.FixedColumnCell;
import app.shared.ui.table.FixedColumnTextView;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.BaseUIUtil;

public abstract class AbstractTradeColumn extends Column implements WidthsProvider {

    /**
     * Every column gets a single header label and the shared COLUMN_0 id, and then the defaults
     * from applyDefaults.
     */
    public AbstractTradeColumn(String label, int weight, int gravity, String label_h1) {
        super(label, weight, gravity, R.id.COLUMN_0, new String[]{label_h1});
        applyDefaults(this);
    }
    public abstract String columnText(TradeRow tradeRow);
    /**
     * This is the value returned by getDetailValue. Subclasses may override it to expose a raw
     * value that differs from the displayed text, as ActionColumn does.
     */
    public Object cellValue(TradeRow tradeRow) { return columnText(tradeRow); }

    @Override
    public ColumnBase createCell(View parent) {
        int r_id = getIconRes();
        // The description is the column label plus ".cell", for example "t.qt.cell" for
        // QuantityColumn.
        BaseUIUtil.setDescriptionByMode(parent, null, getLabel() + ".cell");
        // The column's icon resource id is passed to the cell as its view id.
        return new TextCell(parent, r_id, getWeight());
    }
    @Override
    public Object getDetailValue(ListItem item) {
        if (item instanceof TradeRow) {
            // Rows of any other type have no detail value and give null.
            return cellValue((TradeRow) item);
        }
        else return null;
    }

    /**
     * This is an inner class, so each cell reads the gravity and the text from the column that
     * created it.
     */
    public class TextCell extends FixedColumnCell implements ExtraWidthListener {

        public TextCell(View parent, int r_id, int weight) {
            super(parent, r_id, weight);
        }
        @Override
        public void setExtraWidth(int width) {
            TextView view = getTextView();
            // Only FixedColumnTextView can take extra width. Any other text view ignores the call.
            if (view instanceof FixedColumnTextView) {
                ((FixedColumnTextView) view).extraWidth(width);
            }
        }
        @Override
        public void updateValue(ListItem row) {
            super.updateValue(row);
            // The column's gravity is applied again after every update.
            getTextView().setGravity(AbstractTradeColumn.this.getGravity());
        }

        @Override
        public String getValue(ListItem row) {
            if (row instanceof TradeRow) {
                TradeRow tradeRow = (TradeRow) row;
                // Rows without a trade show null, so columnText is only called from here when
                // getTrade() is non-null. ExchangeColumn and QuantityColumn rely on this.
                if (tradeRow.getTrade() != null) {
                    return columnText(tradeRow);
                }
            }
            return null;
        }
    }
}
