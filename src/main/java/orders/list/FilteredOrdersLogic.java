/*
 * Order list narrowed to one contract. loadOrders hands the filter, together with the base class's
 * status, search, mask, sort, key, flag and size settings, to the order list loader, and
 * getOrderListener receives the results.
 */
package orders.list;

import account.Account;

import app.contract2.ContractDescriptor;

import java.util.List;

import orders.LiveOrderStatusFilterFlagType;

import app.tablemodel.ListModelBase;

public class FilteredOrdersLogic extends OrderListBase {

    public ContractDescriptor filter;

    public FilteredOrdersLogic(
            ListModelBase view, LogicCallbacks dispatcher, ContractDescriptor filter, long orderMask, List orderIds, int orderSortType, String listKey, String searchString, boolean filterFlag, LiveOrderStatusFilterFlagType statusFilter, Boolean flagType, Integer maxOrders ) {
        super(view, dispatcher, orderMask, orderIds, orderSortType, listKey, searchString, filterFlag, statusFilter, flagType, maxOrders);
        this.filter = filter;
    }

    /** The contract the list is narrowed to (the filter). */
    public ContractDescriptor contractDescriptor() {
        return filter;
    }

    public ContractDescriptor getFilter() {
        return filter;
    }

    @Override
    public void loadOrders(Account account) {
        getOrderList().load(account, filter, getStatusFilter(), getSearchText(), getOrderMask(), getOrderListener(), getSortType(), getListKey(), getFlagType(), getFilterFlag(), getMaxOrders());
    }

    /**
     * Takes effect at the next loadOrders; the current rows are not reloaded here.
     */
    public void setFilter(ContractDescriptor filter) {
        this.filter = filter;
    }

    /**
     * Runs only the prepareList and onListLoaded hooks on the given list, reported as unchanged;
     * view state and rows are left alone.
     */
    public void refreshWith(final List orders) {
        prepareList(orders);
        onListLoaded(orders, false);
    }
}
