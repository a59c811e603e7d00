/*
 * Defines the orders table's contract column, whose cells inflate a layout and indent child
 * orders. A holder shows a gap view whose width follows the order's nesting level, and hides it at
 * level zero. Sorting uses the order's descriptor text when it has any, otherwise the layout
 * column's default sort value.
 */
package app.jaltavio;

import android.view.View;
import android.view.ViewGroup;

import app.compat.AndroidResources;

import app.orders.ui.GapCell;
import app.orders.ui.OrderRow;

import sab.gt.app.R;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.LayoutColumn;

import app.tablemodel.ListItem;

import text.CoreUtils;

public class ContractDetailColumn extends LayoutColumn {
    public static final int CONTRACT_WEIGHT = AndroidResources.getInteger(R.integer.orders_contracct_det_column_weight);

    public ContractDetailColumn() {
        super("o.sy", CONTRACT_WEIGHT);
        setCellLayout(R.layout.live_orders_contract_and_addinfo_new);
    }

    @Override
    public ColumnBase createCell(View parentView) {
        return new ContractDetailHolder(parentView);
    }


    @Override
    public Object getSortValue(ListItem data) {
        // Assumes every item of this column is an OrderRow; any other item fails the cast.
        final String contractAndAdditionalInfo = ((OrderRow) data).getDescriptor();
        if (CoreUtils.isNotEmpty(contractAndAdditionalInfo)) {
            return contractAndAdditionalInfo;
        }
        return super.getSortValue(data);
    }

    public static final class ContractDetailHolder extends LayoutColumn.LayoutHolder {

        public final View gapView;

        public ContractDetailHolder(View view) {
            super(view);
            // Looked up once per holder, so each bind only resizes or hides it.
            gapView = view.findViewById(R.id.child_order_left_gap);
        }

        @Override
        public void bind(int position, ListItem item) {
            super.bind(position, item);
            if (item instanceof OrderRow) {
                final int level = ((OrderRow) item).getLevel();
                // Top-level orders take no indent; GONE also frees the gap's layout space.
                if (level == 0) {
                    gapView.setVisibility(View.GONE);
                } else {
                    final ViewGroup.LayoutParams layoutParams = gapView.getLayoutParams();
                    // The width comes from GapCell.toGapWidth for the level, and the params are
                    // set again so the view lays out with the new width.
                    layoutParams.width = GapCell.toGapWidth(level);
                    gapView.setLayoutParams(layoutParams);
                    gapView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
