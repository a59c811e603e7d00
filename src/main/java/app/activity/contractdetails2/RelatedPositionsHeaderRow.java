/*
 * Table adapter for the related positions list. It takes extraWidth pixels off the screen and
 * available widths, and uses the general gap for both the leading and indicator widths. It creates
 * a RelatedPositionsTableModel as its controller, reached through getModel. After each change or
 * refresh it tells the owning section to fit the list height.
 */
package app.activity.contractdetails2;

import sab.gt.app.R;

import app.shared.ui.table.ActivityHost;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RecyclerTableAdapter;

import app.compat.AndroidResources;

/**
 * Header row that notifies parent when columns change.
 */
public class RelatedPositionsHeaderRow extends RecyclerTableAdapter {
    public final RelatedPositionsSection owner;
    public final int extraWidth;

    public RelatedPositionsHeaderRow(ActivityHost host, RelatedPositionsSection owner,
                                     RecordTableModel adapter, int indicatorColumn,
                                     int extraWidth, ColumnLayout layout) {
        super(host, adapter, indicatorColumn, -1, R.layout.table_header_row, layout);
        this.owner = owner;
        this.extraWidth = extraWidth;
    }

    @Override
    public int getIndicatorWidth() {
        return AndroidResources.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    public RecordTableModel createController(RecyclerTableAdapter parent) {
        return new RelatedPositionsTableModel(this);
    }

    @Override
    public int getLeadingWidth() {
        return AndroidResources.getDimensionPixels(R.dimen.general_gap);
    }

    public final void notifyOwner() {
        RelatedPositionsSection local = owner;
        if (local != null) {
            local.updateListHeight();
        }
    }

    @Override
    public int getAvailableWidth() {
        // For example, 1000 px available with an extraWidth of 40 leaves 960 px for the columns.
        return super.getAvailableWidth() - extraWidth;
    }

    @Override
    public void notifyChange() {
        // The owner's height update follows the base notification.
        super.notifyChange();
        notifyOwner();
    }

    @Override
    public int getScreenWidth() {
        return super.getScreenWidth() - extraWidth;
    }

    @Override
    public boolean hasHeaderRow() {
        return false;
    }

    public RelatedPositionsTableModel getModel() {
        // Assumes the root controller is the model built in createController.
        return (RelatedPositionsTableModel) getRoot();
    }

    @Override
    public int getColumnContainerId() {
        return R.id.row_scrollable;
    }

    /** The rows were refreshed (TableListener.onRefresh): the owner fits the list height to them. */
    @Override
    public void onRefresh() {
        super.onRefresh();
        notifyOwner();
    }
}
