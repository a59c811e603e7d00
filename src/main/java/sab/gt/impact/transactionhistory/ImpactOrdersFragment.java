/*
 * Customizes the inherited orders screen. The adapter factory puts a specific status filter on the
 * list's logic before building the row adapter, and the list's divider is hidden. The show-all
 * switch subscribes only when it is turned on, and the OCA warning dialog is turned off.
 */
package sab.gt.impact.transactionhistory;

import android.view.View;
import android.widget.ListView;

import app.orders.row.OrderRow;

import orders.list.FilteredOrdersLogic;
import orders.list.OrderListBase;

import orders.OrdersStatusFilter;

import app.orders.ui.OrderListAdapter;
import app.orders.ui.RefreshableList;

import sab.gt.activity.jaltavio.OrdersFragment;
import app.shared.util.BaseUIUtil;

public class ImpactOrdersFragment extends OrdersFragment {

    @Override
    public OrderListAdapter createAdapter(RefreshableList parent) {
        ((FilteredOrdersLogic) parent.getLogic()).setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        // The filter is set on the parent's logic before the rows exist, so the first rows are
        // already filtered. The cast throws ClassCastException if the logic is not a
        // FilteredOrdersLogic.
        return new OrderRow(this, parent);
    }

    @Override public View initList() {
        View v = super.initList();
        if( v instanceof ListView )
            BaseUIUtil.hideDivider((ListView) v);
        return v;
    }

    @Override
    public void onShowAllSwitch(boolean checked) {
        OrderListBase logic = (OrderListBase)getSubscription().getRefreshableList().getLogic();
        // Unchecking the switch does nothing here, and the current subscription is left as it is.
        if (checked) {
            logic.subscribe();
        }
    }

    @Override
    public boolean allowOcaWarningDialog() {
        return false;
    }
}
