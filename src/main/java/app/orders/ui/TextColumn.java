/*
 * Abstract text column for order rows: subclasses supply format, and the column uses it for cell
 * text, detail values and numeric values. Its cells pass extra width on to fixed-column text views
 * and reapply the column's gravity after each bind.
 */
package app.orders.ui;

import android.view.View;
import android.widget.TextView;

import app.tablemodel.ListItem;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ExtraWidthListener;
import app.shared.ui.table.FixedColumnCell;
import app.shared.ui.table.FixedColumnTextView;
import app.shared.ui.table.WidthsProvider;
import utils.NumberUtils;

public abstract class TextColumn extends Column implements WidthsProvider {
    public TextColumn(String title, int width, int gravity, String detailTitle) {
        super(title, width, gravity, ViewIds.textCell, new String[] { detailTitle });
        Column.applyDefaults(this);
    }
    /**
     * The number is parsed from the formatted text; an item that is not an OrderRow throws
     * ClassCastException before formatting.
     */
    public Double toNumber(ListItem o) { return NumberUtils.parseAmount(format((OrderRow) o)); }
    @Override
    public ColumnBase createCell(View view) {
        return new TextCell(view, getIconRes(), getWeight());
    }

    public abstract String format(OrderRow orderRow);
    public Object formatObject(OrderRow orderRow) {return format(orderRow);}

    public class TextCell extends FixedColumnCell implements ExtraWidthListener {
        public TextCell(View view, int iconRes, int weight) {
            super(view, iconRes, weight);
        }
        @Override
        public void setExtraWidth(int extraWidth) {
            TextView textView = getTextView();
            if(textView instanceof FixedColumnTextView) {
                FixedColumnTextView fixedColumnTextView = (FixedColumnTextView) textView;
                fixedColumnTextView.extraWidth(extraWidth);
            }
        }

        @Override
        public void updateValue(ListItem value_) {
            super.updateValue(value_);
            // Gravity is set after the inherited bind, so the column's gravity is the one that
            // remains.
            getTextView().setGravity(TextColumn.this.getGravity());
        }
        @Override
        public String getValue(ListItem row) {
            // Null for non-order items and for rows without an order, so format here is only
            // called when an order is present.
            return !(row instanceof OrderRow) || ((OrderRow) row).getOrder() == null ? null : TextColumn.this.format((OrderRow) row);
        }
    }
    @Override
    public Object getDetailValue(ListItem listItem) {
        // Unlike the cell's getValue, this does not check for a null order, so formatObject may see rows
        // with no order.
        return !(listItem instanceof OrderRow) ? null : formatObject((OrderRow) listItem);
    }
}
