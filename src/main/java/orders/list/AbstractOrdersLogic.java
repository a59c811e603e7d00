/*
 * Keeps an order list view in step with order updates. The orderListener moves each error or order
 * batch onto the UI thread through the dispatcher, and load merges the batch into the view's
 * items, then sorts, trims and refreshes the view. subscribe and unsubscribe register
 * accountListener with the Control singleton only when subscribeEnabled is set, and an account
 * change resubscribes on the UI thread when autoRefresh allows. Subclasses supply the order model,
 * row lookup, comparator and update check, and may override the prepareList, onListChanged and
 * onListLoaded hooks that load calls.
 */
package orders.list;

import account.Account;
import account.AccountListener;

import amc.table.ListState;

import control.Control;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderRecord2;
import orders.OrdersListener2;

import app.tablemodel.ListItem;
import app.tablemodel.ListModelBase;

import utils.AppContextFacade;
import utils.BulletinPredicate;
import utils.Comparator2;
import utils.MessageUtils;
import utils.OrderProcessor;
import utils.OrderBase;
import utils.OrderState;

public abstract class AbstractOrdersLogic {

    public final LogicCallbacks dispatcher;
    public final boolean subscribeEnabled;
    public final ListModelBase view;
    public final AtomicBoolean loading = new AtomicBoolean();
    public boolean isLoading() {
        return loading.get();
    }
    public void prepareList(List<Object> updates) {
    }


    public void onListChanged() {
    }

    // Called after the list has been loaded or updated.
    public void onListLoaded(List<Object> orders, boolean listChanged) {
    }

    public abstract Comparator2 createComparator(List orders);

    public AbstractOrdersLogic(ListModelBase view, LogicCallbacks dispatcher) {
        this(view, dispatcher, true);
    }

    public AbstractOrdersLogic(ListModelBase view, LogicCallbacks dispatcher, boolean subscribeEnabled) {
        this.view = view;
        this.dispatcher = dispatcher;
        this.subscribeEnabled = subscribeEnabled;
    }


    public OrdersListener2 getOrderListener() {
        return orderListener;
    }

    public Control getOrders() {
        return Control.getInstance();
    }

    public abstract OrderProcessor getOrderModel();


    public void subscribe() {
        if (subscribeEnabled) {
            getOrders().addAccountListener(accountListener);
        }
    }

    public ListModelBase getView() {
        return view;
    }

    public void unsubscribe() {
        if (subscribeEnabled) {
            getOrders().removeAccountListener(accountListener);
        }
    }


    public boolean shouldSubscribe() {
        return true;
    }

    /**
     * The list reloads by itself when the account changes (resubscribes); a list whose owner reloads it
     * (JaltaVioPanel.requestRefresh) returns false.
     */
    public boolean autoRefresh() {
        return true;
    }

    public abstract boolean updateExisting(OrderState order, ListItem existing);

    public abstract int indexOf(Object key);

    /**
     * Clears the rows and, since shouldSubscribe returns true here, drops the account listener;
     * nothing here subscribes again.
     */
    public void refresh() {
        view.clearItems();
        if (shouldSubscribe()) {
            unsubscribe();
        }
    }

    public void post(Runnable runnable) {
        dispatcher.runOnUi(runnable);
    }

    /**
     * orders holds order ids, each looked up in the order model: a missing state removes its row,
     * a known id updates its row, and a new id appends a row. allItems clears the list first and
     * counts as a change; otherwise prepareList sees the current items.
     */
    public void load(List orders, boolean allItems) {
        loading.set(true);
        final int count = orders.size();
        List items = view.getItems();
        boolean updated = false;
        if (allItems) {
            items.clear();
            updated = true;
        } else {
            prepareList(items);
        }
        for (int i = 0; i < count; i++) {
            Object orderId = orders.get(i);
            OrderBase order = getOrderModel().findState(orderId);

            int k = indexOf(orderId);
            if (order == null) {
                if (k != -1) {
                    items.remove(k);
                    updated = true;
                }
            } else {
                ListItem existing = k != -1 ? (ListItem) items.get(k) : null;
                // A row is built for every found order, but it is stored only when the id is new
                // or when the existing row cannot take the order in place.
                ListItem row = dispatcher.createRow(order, existing);
                if (k != -1) {
                    // Once a change is recorded it stays recorded; updateExisting is consulted
                    // only while nothing has changed yet.
                    if (!updated) {
                        updated = updateExisting(order, existing);
                    }
                    // Replace row.
                    if (existing instanceof OrderRow && order instanceof OrderRecord2) {
                        OrderRow or = (OrderRow) existing;
                        OrderRecord2 or2 = (OrderRecord2) order;
                        OrderRecord2 orig = or.getOrder();
                        if (orig != null) {
                            // An OrderRow keeps its object and only swaps its order. A differing
                            // tag or sequence number calls onListChanged at once, even if updated
                            // stays false.
                            if (!Objects.equals(orig.getTag(), or2.getTag()) || !Objects.equals(orig.getSequenceNumber(), or2.getSequenceNumber())) {
                                onListChanged();
                            }
                        }
                        or.setOrder((OrderRecord2) order);
                    } else {
                        items.set(k, row);
                    }
                } else {
                    items.add(row);
                    updated = true;
                }
            }
        }


        if (updated) {
            onListChanged();
            // Sorting and trimming run only when something changed; a null comparator keeps the
            // current order.
            Comparator2 comparator = createComparator(items);
            if (comparator != null) {
                AppContextFacade.getProfile().sort(
                        items, comparator);
            }
            // Limit maximum list size.
            int maxItems = view.getMaxSize();
            if (maxItems > 0) {
                final int size = items.size();
                if (size > maxItems) {
                    // Removes from the tail backwards so lower indexes stay valid. With maxItems
                    // 50 and 53 rows, indexes 52, 51 and 50 are dropped after sorting. A max size
                    // of 0 or less means no limit.
                    for (int i = size - 1; i >= maxItems; i--) {
                        items.remove(i);
                    }
                }
            }
        }
        // The state is set whether or not anything changed, so an empty batch on an empty list
        // still reports EMPTY.
        view.setState(items.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
        onListLoaded(items, updated);

        updateView(updated);
    }

    public void filter(BulletinPredicate predicate) {
        final OrderProcessor model = getOrderModel();
        if (model != null) {
            model.setFilter(predicate);
        }
    }

    // Refreshes the whole view if the list changed, otherwise only its rows.

    public void updateView(boolean updated) {
        if (updated) {
            view.refreshAll();
        } else {
            view.refreshRows(new int[0]);
        }
    }

    /**
     * Removed again by unsubscribe. Selecting an account logs when extended logging is on and, if
     * autoRefresh returns true, calls subscribe on the UI thread.
     */
    public final AccountListener accountListener = new AccountListener() {

        private void resubscribe() {
            AbstractOrdersLogic.this.subscribe();
        }

        @Override
        public void accountSelected(Account account) {
            if (MessageUtils.isExtLogEnabled()) {
                MessageUtils.logDebug("AbstractOrdersLogic: accountChangeEvent. New account is: " + account);
            }
            // Resubscription is moved to the UI thread, whatever thread delivers the account
            // change; lists without auto refresh are reloaded by their owner.
            if (autoRefresh()) {
                dispatcher.runOnUi(this::resubscribe);
            }
        }
    };

    /**
     * Each callback defers its work to the UI thread through the dispatcher, so load and
     * handleError touch the view there rather than on the delivering thread.
     */
    public final OrdersListener2 orderListener = new OrdersListener2() {
        @Override
        public void onError(String message) {
            dispatcher.runOnUi(() -> handleError(message));
        }

        // Marks the list as failed and redraws it before the message is shown.
        public final void handleError(String message) {
            view.setState(ListState.ERROR, null);
            view.refreshAll();
            dispatcher.showError(message);
        }

        @Override
        public void onOrders(List orders, boolean allOrders) {
            dispatcher.runOnUi(() -> handleOrders(orders, allOrders));
        }

        public final void handleOrders(List updates, boolean allOrders) {
            load(updates, allOrders);
        }
    };
}
