package orders.list;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import app.tablemodel.ListItem;
import app.tablemodel.ListModelBase;
import control.Control;
import orders.LiveOrderStatusFilterFlagType;
import orders.OrderRecord2;
import orders.OrdersStatusFilter;
import text.CoreUtils;
import utils.Comparator2;
import utils.OrderState;

/**
 * An order list loaded from the server for an account: the request parameters (mask, field ids,
 * list key, search text, status filters, limit), the rows kept in step with the replies, and
 * their sort order.
 */
public abstract class OrderListBase extends AbstractOrdersLogic {

    /** Rows stay in the order the server sends them. */
    public static final int SORT_BY_CUSTOM = 0;
    /** Newest order first (by order time). */
    public static final int SORT_BY_TIME = 1;
    /** The orders of one contract (or under one parent order), newest first. */
    public static final int CONTRACT_MODE = 2;
    public static final int defaultSortType = SORT_BY_TIME;

    public final OrderList orderList = new OrderList();
    public long orderMask;
    public List orderIds;
    public int sortType;
    public String listKey;
    public String searchText;
    public boolean filterFlag;
    public Boolean flagType;
    public Integer maxOrders;
    public OrdersStatusFilter statusFilter = OrdersStatusFilter.NONE;
    public boolean enabled = true;
    /** The account the next load is for; null for the current account. */
    public Account pendingRequest;

    public OrderListBase(ListModelBase view, LogicCallbacks dispatcher, long orderMask, List orderIds, int orderSortType,
                         String listKey, String searchString, boolean filterFlag,
                         LiveOrderStatusFilterFlagType statusFlags, Boolean flagType, Integer maxOrders) {
        super(view, dispatcher);
        this.orderMask = orderMask;
        this.orderIds = orderIds != null ? new ArrayList(orderIds) : new ArrayList();
        this.sortType = orderSortType;
        this.listKey = listKey;
        this.searchText = searchString;
        this.filterFlag = filterFlag;
        this.flagType = flagType;
        this.maxOrders = maxOrders;
        orderList.statusFlags = statusFlags;
    }

    /** Sends the order list request for the account. */
    public abstract void loadOrders(Account account);

    /** The loader, set up with this list's field ids. */
    public OrderList getOrderList() {
        orderList.fieldIds = orderIds;
        return orderList;
    }

    /** The orders the list keeps (getOrderModel). */
    public OrderListModel dataModel() {
        return getOrderModel();
    }

    @Override
    public OrderListModel getOrderModel() {
        return orderList.getModel();
    }

    /** Listens for account changes and, when enabled, loads the orders. */
    @Override
    public void subscribe() {
        super.subscribe();
        if (enabled) {
            loadOrders(pendingRequest != null ? pendingRequest : Control.getInstance().getCurrentAccount());
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        orderList.unsubscribe();
    }

    @Override
    public Comparator2 createComparator(List orders) {
        if (sortType == SORT_BY_CUSTOM) {
            return null;
        }
        return (o1, o2) -> {
            String t1 = orderTime(o1);
            String t2 = orderTime(o2);
            if (t1 == null || t2 == null) {
                return t1 == null ? (t2 == null ? 0 : 1) : -1;
            }
            return t2.compareTo(t1);
        };
    }

    public static String orderTime(Object row) {
        return row instanceof OrderRow && ((OrderRow) row).getOrder() != null ? ((OrderRow) row).getOrder().getOrderTime() : null;
    }

    /** A row changed when its order's sequence number or tag changed. */
    @Override
    public boolean updateExisting(OrderState order, ListItem existing) {
        if (!(existing instanceof OrderRow) || !(order instanceof OrderRecord2)) {
            return true;
        }
        OrderRecord2 old = ((OrderRow) existing).getOrder();
        OrderRecord2 now = (OrderRecord2) order;
        return old == null || !CoreUtils.objectsEqual(old.getSequenceNumber(), now.getSequenceNumber())
                || !CoreUtils.objectsEqual(old.getTag(), now.getTag());
    }

    /** The index of the row of the order with this key (OrderRow.getId); -1 when absent. */
    @Override
    public int indexOf(Object key) {
        List items = view.getItems();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof OrderRow && CoreUtils.objectsEqual(key, ((OrderRow) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the row of the order with this order id; -1 when absent. */
    public int indexOfOrder(Long orderId) {
        List items = view.getItems();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof OrderRow && CoreUtils.objectsEqual(orderId, ((OrderRow) item).orderId())) {
                return i;
            }
        }
        return -1;
    }

    /** True when the list has orders and each of them can be cancelled. */
    public boolean allOrdersCancellable() {
        boolean any = false;
        for (Object item : view.getItems()) {
            if (item instanceof OrderRow && ((OrderRow) item).getOrder() != null) {
                if (!((OrderRow) item).getOrder().isCancelable()) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** Replaces the field ids the next load requests. */
    public void replaceOrderIds(List ids) {
        orderIds = ids != null ? new ArrayList(ids) : new ArrayList();
    }

    /** Adds field ids to those the next load requests. */
    public void addToOrderMask(List ids) {
        if (ids != null) {
            for (Object id : ids) {
                if (!orderIds.contains(id)) {
                    orderIds.add(id);
                }
            }
        }
    }

    public void setPendingRequest(Account account) {
        this.pendingRequest = account;
    }

    public Account getPendingRequest() {
        return pendingRequest;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public OrdersStatusFilter getStatusFilter() {
        return statusFilter;
    }

    public void setStatusFilter(OrdersStatusFilter statusFilter) {
        this.statusFilter = statusFilter;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public long getOrderMask() {
        return orderMask;
    }

    public int getSortType() {
        return sortType;
    }

    public String getListKey() {
        return listKey;
    }

    public Boolean getFlagType() {
        return flagType;
    }

    public boolean getFilterFlag() {
        return filterFlag;
    }

    public Integer getMaxOrders() {
        return maxOrders;
    }
}
