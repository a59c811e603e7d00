/*
 * Text cell holder that, when constructed, configures a FixedColumnTextView value view with the
 * initial text size and a column count. It also links that view to the row view when the row view
 * is a ColumnWidthProvider. Value views of other types are left untouched.
 */
package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import text.CoreUtils;

/**
 * View Holder to use for adapters that displays strings
 */
public abstract class FixedColumnCell extends TextRowHolder {

    public FixedColumnCell(View currentView, int columnWidth, int nColumns) {
        super(currentView, columnWidth);
        applyFixedLayout(currentView, nColumns, getInitialTextSize(), getValueView());
    }


    public static void applyFixedLayout(View currentView, int nColumns, float textSize, TextView value) {
        if (value instanceof FixedColumnTextView &&
                !CoreUtils.isZeroOrMaxInt(nColumns)) {
            FixedColumnTextView fixedColumnTextView = (FixedColumnTextView) value;
            fixedColumnTextView.textSize(textSize);
            fixedColumnTextView.fieldWidthPercentage(nColumns);
            if (currentView instanceof ColumnWidthProvider) {
                // The view is linked only when the row view can report column widths.
                fixedColumnTextView.mesurableParent((ColumnWidthProvider) currentView);
            }
        }
    }


    public void setFixedLayoutWidth(int lay) {
        TextView value = getValueView();
        // Does nothing for value views other than FixedColumnTextView.
        if (value instanceof FixedColumnTextView ) {
            FixedColumnTextView fixedColumnTextView = (FixedColumnTextView) value;
            fixedColumnTextView.fixedLayoutWidth(lay);
        }
    }


}
