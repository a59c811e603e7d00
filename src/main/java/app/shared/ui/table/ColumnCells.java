package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

import res.ViewIds;

/**
 * Cells of the column chooser rows.
 */
public final class ColumnCells {
    private ColumnCells() {
    }

    /**
     * A detail cell (symbol line in the cell layout) with a text line under it, laid out with the
     * same views as ColoredTextCell. By default the text line shows the item's label.
     */
    public static class CellViewHolder extends BaseDetailCell {
        public final TextView textView;

        public CellViewHolder(View rowView) {
            super(rowView, ViewIds.DEFAULT_CELL_LAYOUT, ViewIds.SYMBOL_VIEW);
            textView = (TextView) BaseUIUtil.findViewInAncestors(rowView, ViewIds.TEXT_VIEW);
        }

        public TextView getTextView() {
            return textView;
        }

        public void setCellText(CharSequence text) {
            if (textView != null) {
                textView.setText(text);
            }
        }

        /** The symbol line's current colour. */
        public int getSymbolColor() {
            return symbolView != null ? symbolView.getCurrentTextColor() : getDefaultBackgroundColor();
        }

        @Override
        public void updateValue(ListItem item) {
            setCellText(item != null ? item.getLabel() : "");
        }
    }
}
