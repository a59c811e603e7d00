package cymerex;

import android.content.Context;
import android.view.View;

import app.partitioned.CymeRexRow;
import app.shared.ui.table.ColumnBase;
import app.tablemodel.ListItem;
import sab.gt.shared.activity.partitions.CymeRexRowType;

/**
 * Cells of the partitioned portfolio's tables.
 */
public final class CymeRexCells {
    private CymeRexCells() {
    }

    /**
     * A cell over one row view (PortfolioCashTable's cash cell extends it): the view's context for colours, and the
     * type of the row last bound, when the row is a portfolio row (CymeRexRow; null for other rows).
     */
    public static class CellViewHolder extends ColumnBase {
        private final View view;
        private CymeRexRowType rowType;

        public CellViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public Context getContext() {
            return view != null ? view.getContext() : null;
        }

        public CymeRexRowType getRowType() {
            return rowType;
        }

        @Override
        public void updateValue(ListItem item) {
            rowType = item instanceof CymeRexRow ? ((CymeRexRow) item).getRowType() : null;
        }
    }
}
