package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

/**
 * Holder for one text cell. It keeps the last bound row and caches the text size read at
 * construction.
 */
public abstract class TextRowHolder extends ColumnBase {

    public final TextView valueView;

    public final float textSize;

    public ListItem row;

    public TextRowHolder(View rowView, int resId) {
        super(rowView);
        this.valueView = BaseUIUtil.findTextView(rowView, resId);
        this.textSize = getValueView().getTextSize();
    }

    @Override
    public void updateValue(ListItem row) {
        this.row = row;
        // Subclasses change the displayed text through getShownText; getValue alone only provides the
        // raw value.
        valueView.setText(getShownText(row));
    }

    public CharSequence getShownText(ListItem row) {
        return getValue(row);
    }

    public abstract String getValue(ListItem row);

    /** The text the cell shows for the row (see getText). */
    public String valueText(ListItem row) {
        return getText(row);
    }

    /** The text the cell shows for the row: its value (cells that compute the text override this). */
    public String getText(ListItem row) {
        return getValue(row);
    }

    public ListItem getRow() {
        return row;
    }

    public float getInitialTextSize() {
        return textSize;
    }

    public TextView getValueView() {
        return valueView;
    }

    /** The value text view, under the names the cells use for it. */
    public TextView getTextView() {
        return valueView;
    }

    public void setTextColor(int color) {
        valueView.setTextColor(color);
    }
}
