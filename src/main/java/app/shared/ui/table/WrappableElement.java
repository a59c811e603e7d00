package app.shared.ui.table;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A cell that wraps several views of one row (a book trader row: buy, price, sell), each taking a fixed share of the
 * row's width.
 */
public abstract class WrappableElement extends ColumnBase {

    public WrappableElement(View view) {
        super(view);
    }

    /**
     * The view of the row with the id, sized to widthPercent of the row: in a horizontal LinearLayout its width
     * becomes that weight (33 + 33 + 34 fill the row). Null when the row has no such view.
     */
    public View findCell(View parent, int viewId, int widthPercent) {
        View view = parent.findViewById(viewId);
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                llp.width = 0;
                llp.weight = widthPercent;
                view.setLayoutParams(llp);
            }
        }
        return view;
    }

    public Context getContext() {
        return getViewContext();
    }
}
