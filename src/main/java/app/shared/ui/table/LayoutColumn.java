package app.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.tablemodel.ListItem;
import res.ViewIds;

/**
 * A column whose cells are inflated from their own layout (set with setCellLayout) and bound row by
 * row through a LayoutHolder; its rows sort by their sort key unless a subclass gives a value.
 */
public abstract class LayoutColumn extends Column {

    public LayoutColumn(String key, int weight) {
        super(key, weight, Gravity.LEFT | Gravity.START, ViewIds.TEXT_HEADER);
    }

    /** The value the column sorts the row by: the row's sort key. */
    public Object getSortValue(ListItem data) {
        return data != null ? data.getSortKey() : null;
    }

    /**
     * Holds the views of one cell; bind gets the row and its position, updateValue rebinds the row at
     * the position it was last bound to.
     */
    public static class LayoutHolder extends ColumnBase {
        public final View view;
        public int position = -1;
        public ListItem item;

        public LayoutHolder(View view) {
            super(view);
            this.view = view;
        }

        public void bind(int position, ListItem item) {
            this.position = position;
            this.item = item;
            view.setVisibility(item != null ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void updateValue(ListItem item) {
            bind(position, item);
        }
    }
}
