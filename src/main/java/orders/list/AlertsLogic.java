/*
 * Alert list logic that keeps the alerts model tied to the current account. It subscribes the
 * model only when the account differs from the one it already holds, and it first clears the view
 * into LOADING. Rows are found by Long order id, existing rows never count as changed, and every
 * update is sorted by the time parsed from each alert record.
 */
package orders.list;

import account.Account;

import alerts.AlertsModel;

import amc.table.ListState;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import orders.OrderRecord2;

import app.tablemodel.ListItem;
import app.tablemodel.ListModelBase;

import text.CoreUtils;

import utils.Filter2;
import utils.Comparator2;
import utils.MessageUtils;
import utils.OrderProcessor;
import utils.OrderState;
import utils.TimeUtil;

public class AlertsLogic extends AbstractOrdersLogic {

    /**
     * Shared by every AlertsLogic instance, together with the Calendar it holds.
     */
    public static final Comparator2 defaultComparator = new DateComparator();
    public final AlertsModel ordersModel;
    public LiveOrder placeholder = new LiveOrder(null, null);

    public AlertsLogic(ListModelBase alertsView, LogicCallbacks dispatcher) {
        super(alertsView, dispatcher);
        this.ordersModel = getOrders().newPendingState();
        placeholder.setSelected(true);

    }

    @Override
    public Comparator2 createComparator(List orders) {
        return defaultComparator;
    }

    @Override
    public OrderProcessor getOrderModel() {
        return ordersModel;
    }

    @Override
    public void subscribe() {
        super.subscribe();
        final Account current = getOrders().getCurrentAccount();
        // Resubscribing to the account the model already holds does nothing beyond the log line,
        // so the current rows stay.
        if (CoreUtils.objectsEqual(current, ordersModel.getAccount())) {
            MessageUtils.logWithFlag(String.format(
                    "AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s", current), true);
            return;
        }
        dispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                ListModelBase view = getView();
                view.setState(ListState.LOADING, null);
                view.clearItems();
            }
        });
        // With no current account the view is still cleared and set to LOADING, but no data
        // subscription starts.
        if (current != null) {
            ordersModel.subscribeAccount(current, getOrderListener());
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        if (ordersModel != null) {
            ordersModel.unsubscribeAccount();
        }
    }

    @Override
    public int indexOf(Object orderId) {
        // Keys must be Long order ids; load passes each id from the update batch here.
        return indexOfOrder((Long) orderId);
    }

    @Override
    public boolean updateExisting(OrderState order, ListItem existing) {
        // Always false, so in load an in-place row update alone never makes the list count as
        // changed.
        return false;
    }

    @Override
    public void prepareList(List updates) {
    }

    public int indexOfOrder(final Long orderId) {
        return getView().getItems().findIndex(new Filter2() {

            @Override
            public boolean accept(Object o) {
                OrderRow row = (OrderRow) o;
                return row.getOrder().getOrderId().equals(orderId);
            }
        });
    }

    @Override
    public void onListLoaded(List orders, boolean updates) {
    }


    public static class DateComparator implements Comparator2 {

        public final Calendar calendar = Calendar.getInstance();

        public DateComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            // A null order sorts before anything else: o1 without an order gives -1 even when o2
            // has none too.
            OrderRecord2 r1 = ((OrderRow) o1).getOrder();
            if (r1 == null) {
                return -1;
            }
            OrderRecord2 r2 = ((OrderRow) o2).getOrder();
            if (r2 == null) {
                return +1;
            }
            Date d1 = null;
            Date d2 = null;
            // The algo code is parsed as a UTC time. A parse failure or a null result counts as
            // time 0, so such alerts sort first.
            try {
                d1 = TimeUtil.parseUtcInto(r1.getAlgoCode(), calendar);
            } catch (Exception e) {
            }
            try {
                d2 = TimeUtil.parseUtcInto(r2.getAlgoCode(), calendar);
            } catch (Exception e) {
            }
            long t1 = 0;
            long t2 = 0;
            if (d1 != null) {
                t1 = d1.getTime();
            }
            if (d2 != null) {
                t2 = d2.getTime();
            }
            // Sorts in ascending order of time: t1 1000 and t2 2000 give -1, and equal times give
            // 0.
            return t1 >= t2 ? t1 == t2 ? 0 : +1 : -1;
        }
    }
}
