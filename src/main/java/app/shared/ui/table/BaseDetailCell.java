package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;

/**
 * Cell of a detail row: a cell layout holding the symbol (display) line. The display text and its
 * colour go through setSymbolText / setSymbolColor, so a subclass that shows no symbol line
 * overrides those two. Either view may be absent; the setters then do nothing.
 */
public abstract class BaseDetailCell extends ColumnBase {
    public final View cellLayout;
    public final TextView symbolView;

    public BaseDetailCell(View cellView, int layoutViewId, int symbolViewId) {
        super(cellView);
        this.cellLayout = BaseUIUtil.findViewInAncestors(cellView, layoutViewId);
        this.symbolView = (TextView) BaseUIUtil.findViewInAncestors(cellView, symbolViewId);
    }

    public void setSymbolText(CharSequence value) {
        if (symbolView != null) {
            symbolView.setText(value);
        }
    }

    public void setSymbolColor(int color) {
        if (symbolView != null) {
            symbolView.setTextColor(color);
        }
    }

    /** The row's label on the symbol line. */
    public void setDisplayText(CharSequence text) {
        setSymbolText(text);
    }

    /** The colour of the symbol line. */
    public void setTextColor(int color) {
        setSymbolColor(color);
    }

    /** Shows or hides the cell layout (the symbol line). */
    public void setCellVisibility(int visibility) {
        if (cellLayout != null) {
            cellLayout.setVisibility(visibility);
        }
    }

    public TextView getSymbolView() {
        return symbolView;
    }
}
