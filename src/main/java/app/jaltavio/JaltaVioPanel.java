/*
 * Runs the orders panel for one instrument through a RefreshableList table model, whose order
 * logic is created with the instrument, the requested columns and the search filter. The
 * subscription lifecycle drives the model: it starts on subscribe, stops on unsubscribe and is
 * released when the host detaches. Changing the instrument or the filter resets the table so the
 * orders load again. Each load appends synthetic rows after the orders and each incremental load
 * removes them first, so they are not duplicated. Cancel results and table errors go to the user
 * through one shared message state, and one cancel callback can trigger a refresh state instead.
 */
package app.jaltavio;

import amc.table.ListState;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import clarification.ClarificationCache;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetailsOpener;

import control.Control;

import crypto.ContractClarificationOrigin;

import app.flags.MarketDataField;

import orders.list.CaseInsensitiveKey;
import orders.list.FilteredOrdersLogic;
import orders.list.OrderListBase;

import orders.LiveOrderStatusFilterFlagType;
import orders.OrderError;
import orders.OrderRecord2;
import orders.OrdersListener;

import app.orders.ui.EmptyRow;
import app.orders.ui.FilterRow;
import app.orders.ui.OrderRow;
import app.orders.ui.RefreshableList;

import app.activity.base.ActivityHost;
import sab.gt.activity.jaltavio.OrdersFragment;
import trading.activity.orders.OrderUiHelper;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.persistent.AppConfig;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.CollectionUtil;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JaltaVioPanel extends TradesSubscriptionBase {

    /**
     * The fifteen columns every table asks for; buildColumnList appends the optional ones.
     * Arrays.asList gives a fixed-size list, so it must be copied before anything is added.
     */
    public static final List DEFAULT_COLUMNS = Arrays.asList(
            MarketDataField.TIF,
            MarketDataField.ACTION,
            MarketDataField.QUANTITY, MarketDataField.SLIPPAGE,
            MarketDataField.ORDER_TYPE,
            MarketDataField.COMPLETION_STATUS,
            MarketDataField.END_TIME,
            MarketDataField.CASH_QUANTITY, MarketDataField.LIMIT_PRICE,
            MarketDataField.STATUS, MarketDataField.FILLED, MarketDataField.AVG_PRICE,
            MarketDataField.REMAINING, MarketDataField.ORDER_ID, MarketDataField.LAST_UPDATE
    );

    /**
     * Receives cancel result messages and table errors for the host to show.
     */
    public final ActivityStateHost.ActionMessageState cancelHandler = new ActivityStateHost.ActionMessageState();
    public final OrdersListener cancelCallback = new CancelOrderCallback();
    /**
     * Unlike cancelCallback, this one triggers refreshHandler when a cancel response carries no
     * message.
     */
    public final OrdersListener cancelCallbackWithFallback = new CancelOrderCallback(true);
    /**
     * Triggered only by the fallback cancel callback, on an empty response message.
     */
    public final ActivityStateHost.BackState refreshHandler = new ActivityStateHost.BackState();
    public final RefreshableList tableModel;

    /**
     * Kept for the host; the panel only stores and returns it.
     */
    public Intent pendingIntent = null;

    public JaltaVioPanel(ContractDescriptor contractDescriptor, BaseSubscription.SubscriptionKey k) {
        super(k);
        // The column list is read from the AppConfig flags once, here.
        tableModel = new JaltaVioTableModel(contractDescriptor, buildColumnList(),
                OrderListBase.defaultSortType);
    }

    public static ActivityStateHost.BackState getRefreshHandler(JaltaVioPanel parent) {
        return parent.refreshHandler;
    }

    public static ActivityStateHost.ActionMessageState getCancelHandler(JaltaVioPanel parent) {
        return parent.cancelHandler;
    }

    public static List buildColumnList() {
        // A copy, so the shared DEFAULT_COLUMNS stays unchanged. With both flags on the list has
        // 17 entries, with EXPIRY before COMPANY_NAME.
        List requestedColumns = new ArrayList<>(DEFAULT_COLUMNS);
        if (AppConfig.INSTANCE.getFutureRoll()) {
            requestedColumns.add(MarketDataField.EXPIRY);
        }
        if (AppConfig.INSTANCE.shouldShowCompanyName()) {
            requestedColumns.add(MarketDataField.COMPANY_NAME);
        }
        return requestedColumns;
    }

    /**
     * Returning false means onListLoaded never builds OCO held rows in this panel.
     */
    public boolean allowsHeldOrders() {
        return false;
    }

    public void changeConid(ContractDescriptor newInstrument) {
        logger().log(".changeConidEx new ConidEx = " + newInstrument);
        // The new instrument is set before the reset, so the reload uses it.
        tableModel.setDataSource(newInstrument);
        requestRefresh();
    }

    /** Reloads the table's orders (after the instrument or the filter changed). */
    public void requestRefresh() {
        tableModel.reset();
    }

    /** Stores the filter the table's orders are matched with and reloads them. */
    private void applyFilter(CaseInsensitiveKey key) {
        // The filter is stored before the reset, so it is in place when the table reloads.
        setTradesFilter(key);
        requestRefresh();
    }

    /** The search text the table's orders logic is created with: the filter's key. */
    public String getInstrumentsFilter() {
        CaseInsensitiveKey filter = getFilter();
        // A null filter gives null search text.
        return filter == null ? null : filter.getKey();
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(Intent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public RefreshableList getTableModel() {
        return tableModel;
    }

    /**
     * Opens the contract details of the given order.
     */
    public void showOrderDialog(OrderRecord2 order) {
        // The host activity must be a FragmentActivity for this cast.
        FragmentActivity activity = (FragmentActivity) activity();
        // Nothing opens when the panel has no activity or the activity is finishing.
        if (!(activity == null || activity.isFinishing())) {
            new ContractDetailsOpener().openContractInternal(new ActivityStateHost.ProgressRunState()
                    , activity
                    , order.getInstrumentKey()
                    , order.getMarket(), null, false, false);
        }
    }

    public OrdersListener getCancelCallbackWithFallback() {
        return cancelCallbackWithFallback;
    }

    public OrdersListener getCancelCallback() {

        return cancelCallback;
    }

    @Override
    public void detachHost(ActivityHost activity) {
        // The table model is released before the superclass detaches the host.
        tableModel.release();

        super.detachHost(activity);

    }

    @Override
    public boolean setFilter(CaseInsensitiveKey key, boolean paneLoaded) {
        logger().log("setFilter " + key);

        CaseInsensitiveKey filter = getFilter();
        // Only a changed key reloads the table, and the result tells the caller whether it did.
        // Setting the same key again returns false and leaves the table as it is.
        if (!CoreUtils.objectsEqual(filter, key)) {
            applyFilter(key);
            return true;
        }
        return false;
    }

    /**
     * The host must be an OrdersFragment; binding and unbinding the table are delegated to it.
     */
    @Override
    public void onFragmentUnbound(ActivityHost host) {
        ((OrdersFragment) host).unbindTable();
    }

    @Override
    public void onFragmentBinding(ActivityHost host) {
        ((OrdersFragment) host).bindTable();
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Started after the superclass subscribe; the session check that follows may put the list
        // into LOADING.
        tableModel.start();
        applySessionState(Control.getInstance().isLoggedIn());
    }

    /**
     * The table follows the session: without a logged-in session its list shows the loading state
     * (the orders arrive once the session is up and the table's subscription answers).
     */
    private void applySessionState(boolean loggedIn) {
        if (!loggedIn) {
            tableModel.setState(ListState.LOADING, null);
        }
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // Stopped after the superclass unsubscribe, the reverse of onSubscribe's order.
        tableModel.stop();
    }

    /**
     * Shared handling of cancel responses for both cancel callbacks; fallbackOnError alone tells
     * them apart.
     */
    public final class CancelOrderCallback implements OrdersListener {
        public final boolean fallbackOnError;

        public CancelOrderCallback() {
            this(false);
        }

        public CancelOrderCallback(boolean fallbackOnError) {
            this.fallbackOnError = fallbackOnError;
        }


        @Override
        public void onResponse(OrderError result) {
            final String msg = result.getMessage();
            if (logger().extLogEnabled()) {
                logger().debug("CancelOrderProcessor.requestCancelOrder OK: " + msg + ", failureList=" + result.getFailureList());
            }
            // A non-empty message is shown whether fallback is on or not. The refresh is triggered
            // only for an empty message with fallbackOnError set; otherwise nothing happens.
            if (CoreUtils.isNotEmpty(msg)) getCancelHandler(JaltaVioPanel.this).setMessage(msg);
            else
                if (fallbackOnError) getRefreshHandler(JaltaVioPanel.this).trigger();
        }

        @Override
        public void onError(String errorMessage) {
            logger().err("CancelOrderProcessor.fail Order cancel failed: " + errorMessage);
            // Errors always go to the cancel message state, for the fallback callback as well.
            getCancelHandler(JaltaVioPanel.this).setMessage(errorMessage);
        }
    }

    public class JaltaVioTableModel extends RefreshableList {
        public JaltaVioTableModel(ContractDescriptor contractDescriptor, List requestedColumns, int sortType) {
            super(contractDescriptor, requestedColumns, sortType);
        }

        @Override
        public String getTag() {
            return "JaltaVioTableModel";
        }

        @Override
        public void showError(String msg) {
            // Table errors share the cancel message state, so they reach the user the same way
            // cancel failures do.
            getCancelHandler(JaltaVioPanel.this).setMessage(msg);
        }

        @Override
        public long getServiceRequestType() {
            // Adds this table's request bits on top of the base request type.
            return super.getServiceRequestType() | 0x803908L;
        }

        @Override
        public FilteredOrdersLogic createModel(ContractDescriptor conid, List requestedColumns, int sortType) {
            boolean forConid = conid != null;
            return new FilteredOrdersLogic(this, this, conid, getServiceRequestType(), requestedColumns, sortType
                    , getRequestTag(), getInstrumentsFilter(), false, LiveOrderStatusFilterFlagType.getBySharedPref()
                    , forConid, null) {

                // One placeholder instance for the logic's lifetime, so prepareList can remove
                // exactly the row it added.
                final EmptyRow placeholder = new EmptyRow();
                // Held OCO rows from the last build; it is emptied again by every prepareList.
                final List heldRows = new ArrayList<>();
                // The filter row added by the latest load; null until one is added.
                FilterRow positionNode;

                private void updateSelection(final boolean checked) {
                    // The row is found by its current index because positions shift as rows
                    // change. An index of -1 means it is no longer in the list, so nothing is
                    // requested.
                    final int id = JaltaVioTableModel.this.getItems().indexOf(positionNode);
                    if (id != -1) {
                        // The table expands (checked) or collapses the filter row at that index.
                        JaltaVioTableModel.this.requestAction(checked, id, null);
                    }
                }

                private boolean isCancellable(ListItem item) {
                    final OrderRow row = (OrderRow) item;
                    // Selected rows never qualify.
                    if (row.isSelected()) {
                        return false;
                    }
                    // Rows whose order has no instrument key give a null conid and do not qualify.
                    return CoreUtils.isNotEmpty(conidOf(row));
                }

                // After each load (OrderListBase's onListLoaded): the synthetic rows go after the orders.
                @Override
                public void onListLoaded(List rows, boolean setModified) {
                    // Held rows are rebuilt only when none are held yet or the load marks the set
                    // modified.
                    if (JaltaVioPanel.this.allowsHeldOrders() && (heldRows.isEmpty() || setModified)) {
                        heldRows.addAll(OrderUiHelper.buildOcoGroups(rows));
                        rows.addAll(heldRows);
                    }
                    // The placeholder is added only after a non-empty list, behind any held rows.
                    if (Control.getInstance().getCacheManager().showsPlaceholderRow() && !rows.isEmpty()) {
                        rows.add(placeholder);
                    }
                    List filtered = CollectionUtil.filterList(rows, item -> isCancellable((ListItem) item));
                    if (MessageUtils.hasItems(filtered)) {
                        // The instrument of the first qualifying row decides the filter row.
                        final String conid = conidOf((OrderRow) filtered.get(0));
                        if (ClarificationCache.getInstance().canRequest(conid, ContractClarificationOrigin.POSITION_LIST)) {
                            // Added last and kept in positionNode, so updateSelection and
                            // prepareList can find it. Example: rows [o1, o2], placeholder enabled
                            // and o1 qualifying give [o1, o2, placeholder, filter row].
                            rows.add(positionNode = new FilterRow(conid, this::updateSelection));
                        }
                    }
                    // The base class receives the list with the synthetic rows already appended.
                    super.onListLoaded(rows, setModified);
                }

                // Before an incremental load (prepareList): the synthetic rows are taken out first.
                @Override
                public void prepareList(List rows) {
                    // Synthetic rows are taken out before the base class sees the list. Clearing
                    // heldRows makes the next onListLoaded rebuild them.
                    if (positionNode != null) {
                        // positionNode is not cleared, so a later updateSelection on the removed
                        // row finds index -1 and does nothing.
                        rows.remove(positionNode);
                    }
                    rows.remove(placeholder);
                    // heldRows must be removed from the list before it is cleared, or those rows
                    // would stay in the list untracked.
                    rows.removeAll(heldRows);
                    heldRows.clear();
                    super.prepareList(rows);
                }

                @Override
                public boolean autoRefresh() {
                    return false;
                }
            };
        }
    }

    /** The conid of the row's instrument (its order's instrument key); null when the order has none. */
    private static String conidOf(OrderRow row) {
        ContractDescriptor key = row.getOrder().parseInstrumentKey();
        // The conid as decimal text, for example 1234 gives "1234".
        return key != null ? String.valueOf(key.getConid()) : null;
    }
}
