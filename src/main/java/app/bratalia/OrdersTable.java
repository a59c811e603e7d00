/*
 * A table adapter for orders that uses a compact order row column and layout unless the caller
 * passes its own. After each refresh or notifyChange it compares the row count with the count it
 * last handled. When the count differs, it regroups OCO orders across the rows and tells the
 * ContactOrdersListener to update, and it does this work on the UI thread.
 */
package app.bratalia;

import android.app.Activity;

import java.util.List;

import app.orders.ui.BaseListState;
import res.LayoutIds;
import trading.activity.orders.CompactOrderRowColumn;
import trading.activity.orders.OrderUiHelper;
import app.shared.activity.orders.ContactOrdersListener;
import app.shared.ui.table.Column;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

public class OrdersTable extends TableAdapter {
    public final ContactOrdersListener contactOrders;
    /**
     * Counts are never negative, so the starting value of -1 makes the first check always post a
     * refresh.
     */
    public int lastCount = -1;

    public OrdersTable(Activity activity, BaseListState contract, ContactOrdersListener contactOrders) {
        this(activity, contract, contactOrders, new CompactOrderRowColumn(CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams.getDefault()), LayoutIds.compactOrderRow);
    }

    public OrdersTable(Activity activity, BaseListState contract, ContactOrdersListener contactOrders, Column orderColumn, int itemRowLayout) {
        super(activity, contract, itemRowLayout, orderColumn);
        this.contactOrders = contactOrders;
    }

    public boolean areRowsClickable() {
        return true;
    }

    /**
     * OCO groups are rebuilt before the listener runs, so the listener sees the grouped rows.
     * lastCount is recorded last.
     */
    public final void refreshContactOrders(int size) {
        List all = getRows();
        if (all != null) {
            OrderUiHelper.refreshOcoGroups(all);
        }
        contactOrders.updateContactOrders();
        lastCount = size;
    }

    @Override
    public void refresh() {
        super.refresh();
        checkCountChanged();
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        checkCountChanged();
    }

    /**
     * Compares against the last refreshed count; the refresh is posted to the UI thread because
     * refresh() and notifyChange() may be called from any thread.
     */
    public final void checkCountChanged() {
        int count = getCount();
        if (count != lastCount) {
            // count is captured now. lastCount changes only when the posted task runs, so checks
            // made before then still compare against the old value.
            activity().runOnUiThread(() -> refreshContactOrders(count));
        }
    }

    @Override
    public RecordTableModel createTableModel(TableAdapter tableAdapter) {
        return null;
    }
}
