package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.tablemodel.ListItem;
import sab.gt.app.R;

/**
 * The one column of a row that has no table columns (the orders list's empty row, the trades
 * list's banner row): a single cell over the whole row that shows the row's label in its
 * simple_cell_text view, hidden while the row has none. The row takes no selection.
 */
public class SimpleCellColumn extends Column {

    @Override
    public ColumnBase createCell(View view) {
        return new SimpleCell(view);
    }

    public static class SimpleCell extends ColumnBase {
        public final TextView textView;

        public SimpleCell(View view) {
            super(view);
            textView = view == null ? null : (TextView) view.findViewById(R.id.simple_cell_text);
        }

        @Override
        public void updateValue(ListItem item) {
            if (textView == null) {
                return;
            }
            String label = item == null ? null : item.getLabel();
            textView.setText(label);
            textView.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public boolean isHighlightable() {
            return false;
        }
    }
}
