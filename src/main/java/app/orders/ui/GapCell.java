/*
 * Cell that indents a nested order row by widening a gap view in proportion to the row's position,
 * and removes the gap for position 0. The pixel step per level is read once from a dimension
 * resource when the class loads.
 */
package app.orders.ui;

import android.view.View;
import android.view.ViewGroup;

import app.compat.AndroidResources;
import app.tablemodel.ListItem;
import orders.list.OrderRow;
import res.DimenRes;
import res.ViewIds;
import app.shared.ui.table.ColumnBase;
import utils.MessageUtils;

public class GapCell extends ColumnBase {
    public static final int gapUnit = AndroidResources.getDimensionPixels(DimenRes.orderChildGapStep);
    /**
     * Example: with a step of 16 px, a gap count of 3 gives a width of 48 px.
     */
    public static int toGapWidth(int gapCount) {return gapUnit * gapCount;}
    public static int scale(int count, int unit) {return count * unit;}

    public final View gapView;
    public GapCell(View view) {
        super(view);
        gapView = view.findViewById(ViewIds.orderChildGap);
        // A missing gap view is only logged; bindGap then returns without changing anything.
        if(gapView == null) {
            MessageUtils.logError("Unable to find order child gap view");
        }
    }
    @Override
    public void updateValue(ListItem value_) {
        // Other list items are ignored, so the gap keeps whatever was last bound.
        if(!(value_ instanceof OrderRow)) {
            return;
        }
        OrderRow orderRow = (OrderRow) value_;
        bindGap(orderRow);
    }
    public void bindGap(OrderRow orderRow) {
        if(gapView == null) {
            return;
        }
        int gapCount = orderRow.getPosition();
        // Position 0 is a top-level row, so the gap is taken out of layout rather than given a
        // width of 0.
        if(gapCount == 0) {
            gapView.setVisibility(View.GONE);
            return;
        }
        ViewGroup.LayoutParams layoutParams = gapView.getLayoutParams();
        layoutParams.width = toGapWidth(gapCount);
        gapView.setLayoutParams(layoutParams);
        gapView.setVisibility(View.VISIBLE);
    }
}
