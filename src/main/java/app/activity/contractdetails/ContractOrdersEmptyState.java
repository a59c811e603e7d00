/*
 * A contract-scoped order list state: it attaches an AccountOrderList for the given contract in
 * contract mode, widens its status filter to all statuses, and shows the NO_ORDERS text when the
 * list is empty.
 */
package app.activity.contractdetails;

import java.util.List;

import orders.OrdersStatusFilter;

import app.compat.AndroidResources;
import app.orders.ui.BaseListState;
import orders.list.AccountOrderList;
import orders.list.OrderListBase;

import sab.gt.app.R;

public abstract class ContractOrdersEmptyState extends BaseListState {

    public ContractOrdersEmptyState(Long contractId, List childTypes) {
        setListener(new AccountOrderList(this, this, contractId, getStableKey(), childTypes, OrderListBase.CONTRACT_MODE, getSearchText()));
        ((AccountOrderList) getLogic()).setStatusFilter(OrdersStatusFilter.ALL);
    }

    @Override
    public String getEmptyText() {
        return AndroidResources.getString(R.string.NO_ORDERS);
    }
}
