/*
 * Confirms and then cancels a set of orders, one request at a time. showRows on the menu stores
 * the order ids and shows a confirmation. On confirm, once RoRwSwitchLogic authorizes, the ids go
 * to CancelOrderTask. The task strips a trailing "/P", sends a cancel for the first id, and in
 * each response or error callback removes that id and sends the next. Failures collected along the
 * way are shown in a message panel at the end; with none, the task's state is cleared.
 */
package app.shared.activity.alrafen;

import android.app.Activity;
import android.content.Context;

import control.Control;

import text.CoreUtils;

import res.StringIds2;

import app.alrafen.ui.AlraFenView;

import orders.OrdersListener;
import orders.OrderError;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.ActivityStateHost.ActionMessageState;
import app.shared.activity.base.ActivityStateHost.ConfirmDialogState;
import app.shared.activity.base.ActivityStateHost.MessageDialogState;
import app.shared.activity.base.ActivityStateHost.ProgressDialogState;
import app.shared.activity.base.ActivityStateHost.ProgressTaskState;
import app.shared.activity.base.RoRwSwitchLogic;

import utils.MessageUtils;
import utils.StringHelper;
import utils.StringVector;

public class AlraFenPresenter {

    private final AlraFenHost host;
    private final ActivityStateHost activity;

    private final AlraFenMenu menu;
    private final CancelOrderTask cancelTask;
    private final ProgressDialogState rowPanel;
    private final ActionMessageState textPanel;
    private final MessageDialogState listPanel;
    private final AlraFenTableModel tableModel;
    /**
     * Starts at 0 and changes only through setLastUpdate.
     */
    private long lastUpdate = 0;


    public class AlraFenMenu extends ConfirmDialogState {
        /**
         * The vector last passed to showRows; the cancel task edits and empties this same vector
         * in place.
         */
        private StringVector rows;

        public AlraFenMenu() {
            // Integer.MAX_VALUE is the single-row flag value; showRows resets it each time, so the
            // constructor value holds only until the first call.
            activity.super(StringIds2.CONFIRM_TITLE, StringIds2.CONFIRM_TEXT, Integer.MAX_VALUE);
        }

        @Override
        public void onConfirmed() {
            // If the activity is already gone, a confirm does nothing and no order is cancelled.
            Activity acty = activity.activity();
            if (acty != null) {
                RoRwSwitchLogic.startIfAuthorized(acty, (cntx) -> {
                    // submitOrders ignores the context; authorization is only a gate before the
                    // cancel starts.
                    submitOrders((Context) cntx);
                });
            }
        }

        @Override
        public void onCancelled() {
            AlraFenView btView = host.getView();
            if (btView != null) {
                btView.openJaltaVio();
            }
        }

        @Override
        public void onPositiveAction() {
        }

        public void showRows(String message, StringVector rows) {
            this.rows = rows;
            // For example, two rows select CONFIRM_MULTIPLE_TEXT and one row selects
            // Integer.MAX_VALUE, so a multi-row setting from an earlier call does not carry over.
            setFlags(rows.size() > 1 ? StringIds2.CONFIRM_MULTIPLE_TEXT : Integer.MAX_VALUE);
            show(message);
        }

        public final void submitOrders(Context contx) {
            cancelTask.startCancel(this.rows);
        }
    }


    public class CancelOrderTask extends ProgressTaskState {
        /**
         * Reused across runs; startCancel empties it before each batch.
         */
        private StringBuffer failures = new StringBuffer();
        private StringVector orderIds;

        public void appendFailure(String failure) {
            if (failures.length() > 0) failures.append("\\n");
            failures.append(failure);
        }

        public final OrdersListener createCallback(String orderId) {
            return new OrdersListener() {
                @Override
                public void onResponse(OrderError receivedOrder) {
                    // A response counts as a failure when its failure list is not blank, even
                    // though the logged text begins with "OK".
                    String failures = receivedOrder.getFailureList();
                    String info = StringHelper.concat("Cancel Order OK: ", receivedOrder.getOrderId(), ", failureList=", failures);
                    if (MessageUtils.isExtLogEnabled()) {
                        MessageUtils.logDebug(info);
                    }
                    if (CoreUtils.isNotBlank(failures)) {
                        appendFailure(info);
                    }
                    finishOrder();
                }

                @Override
                public void onError(String errorMsg) {
                    MessageUtils.logError("Order cancel failed: " + errorMsg);
                    appendFailure(errorMsg);
                    finishOrder();
                }

                public final void finishOrder() {
                    // cancelNext always sends index 0 and each callback removes only its own id,
                    // so the next request goes out only after the previous one answers.
                    orderIds.remove(orderId);

                    if (orderIds.isEmpty()) {
                        // All ids are handled; any collected failure keeps the task's state and
                        // shows the text instead of clearing it.
                        if (failures.length() > 0) {
                            textPanel.showMessage(failures.toString());
                        } else {
                            activity.clearStateAndNotify(CancelOrderTask.this);
                        }
                    } else {
                        cancelNext();
                    }
                }
            };
        }


        public CancelOrderTask() {
            // Cancelable (ProgressTaskState's default); a cancel closes the screen.
            activity.super();
            setCancelAction(host.getCloseAction());
        }

        public void startCancel(StringVector orderIds) {
            startProgress();

            // Holds the caller's vector, not a copy, so the "/P" stripping below also changes the
            // menu's rows.
            this.orderIds = orderIds;

            // clean up for p orders
            failures.setLength(0);
            for (int i = 0; i < this.orderIds.size(); i++) {
                String id = this.orderIds.getItem(i);
                // For example, "12345/P" becomes "12345" and is written back at the same index, so
                // the id that finishOrder removes matches the stored entry.
                if (id.endsWith("/P")) {
                    id = id.substring(0, id.length() - 2);
                    this.orderIds.setElementAt(id, i);
                }
            }

            cancelNext();
        }

        public final void cancelNext() {
            String orderId = orderIds.getItem(0);
            OrdersListener listener = createCallback(orderId);
            // The id must parse as a long; otherwise Long.parseLong throws before any request is
            // sent.
            OrderError order = OrderError.create(null, new Long(Long.parseLong(orderId)), null, null);
            Control.getInstance().sendOrderRequestWithCallback(order, listener);
        }
    }


    /**
     * host and activity must be assigned before the menu and task are built, because their
     * constructors use activity as the outer instance for super and read host.getCloseAction().
     */
    public AlraFenPresenter(ActivityStateHost activity, AlraFenHost host, String initialUnderlyingConidEx) {
        this.host = host;
        this.activity = activity;
        this.menu = new AlraFenMenu();
        this.cancelTask = new CancelOrderTask();
        this.textPanel = activity.new ActionMessageState();
        this.listPanel = activity.new MessageDialogState();
        this.rowPanel = activity.new ProgressDialogState(true, host.getCloseAction());
        this.tableModel = new AlraFenTableModel(host, initialUnderlyingConidEx);
    }

    public AlraFenMenu getMenu() {
        return menu;
    }

    public MessageDialogState getListPanel() {
        return listPanel;
    }

    public ProgressDialogState getRowPanel() {
        return rowPanel;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public AlraFenTableModel getTableModel() {
        return tableModel;
    }

}
