package orders.list;

import java.util.List;

import account.Account;
import app.tablemodel.ListModelBase;

/**
 * The orders under one parent order (a contract's order with its child orders) of an account.
 */
public class AccountOrderList extends OrderListBase {

    public AccountOrderList(ListModelBase view, LogicCallbacks dispatcher, Long parentOrderId, long orderMask,
                            List fieldIds, int sortType, String searchText) {
        super(view, dispatcher, orderMask, fieldIds, sortType, null, searchText, false, null, null, null);
        orderList.parentOrderId = parentOrderId;
    }

    @Override
    public void loadOrders(Account account) {
        getOrderList().load(account, null, getStatusFilter(), getSearchText(), getOrderMask(), getOrderListener(),
                getSortType(), getListKey(), getFlagType(), getFilterFlag(), getMaxOrders());
    }

    /** The account whose orders the list shows from the next load on. */
    public void setAccount(Account account) {
        setPendingRequest(account);
    }
}
