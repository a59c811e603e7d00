package cymerex.ui;

import android.view.View;

import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;
import sab.gt.shared.activity.partitions.CymeRexRowType;

/**
 * Holder of a section or subsection row of the partitioned portfolio: binds the row (bindRow returns
 * the view whose height animates, or null) and adjusts the animated views while the row expands or
 * collapses (updateLayout before the heights are set, updateAlpha after).
 */
public abstract class RowViewHolder extends RowBackgroundBase {
    /** The whole row. */
    public final View rootView;
    /** The fixed part of the row (findRowView), resized together with the content when animating. */
    public View layoutTarget;
    /** The row last bound. */
    public CymeRexRow.GroupRow boundRow;

    public RowViewHolder(View v) {
        super(v);
        rootView = v;
    }

    public abstract View findRowView(View layoutView, int viewType);

    public abstract View bindRow(CymeRexRow row, CymeRexRowType rowType);

    /** Adjusts the animated views once their heights are set; progress runs from 0 to 1. */
    public void updateAlpha(RowViewSet st, PartitionedRowsAnimation a, float progress) {
    }

    /** Adds the views to animate before they are measured. */
    public void updateLayout(RowViewSet st, PartitionedRowsAnimation a, CymeRexRow row) {
    }

    /** Binding shared by section and subsection rows: keeps the row and shows its highlight. */
    public void bindRowBase(CymeRexRow.GroupRow row) {
        boundRow = row;
        rootView.setActivated(row.isHighlighted());
    }

    @Override
    public View createRowView(CymeRexRow row, CymeRexRowType rowType) {
        getContentView();
        layoutTarget = findRowView(rootView, rowType == null ? -1 : rowType.ordinal());
        return bindRow(row, rowType);
    }

    @Override
    public void configureRow(RowViewSet views, PartitionedRowsAnimation pa, CymeRexRow row) {
        updateLayout(views, pa, row);
    }

    @Override
    public void applyExtraLayout(RowViewSet views, PartitionedRowsAnimation pa, float progress) {
        updateAlpha(views, pa, progress);
    }
}
