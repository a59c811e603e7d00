/*
 * Holds the state behind an order-detail screen, which outlives any one attached activity. The
 * constructor reads the contract and order id from the launch bundle. startState requests the
 * contract's order rules, starts the order tracker, subscribes the quote record and registers for
 * recurring-investment changes, and stopState undoes each of these. Rules arrive through
 * orderRulesListener: they are stored in orderRules at once, and the subclass's onOrderRulesLoaded
 * runs later through post. Quote and recurring-investment updates are also posted and sent to
 * whichever host is attached when they run, while cancel outcomes surface through messageHolder
 * and cancelHandler.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetailsOpener;
import app.flags.IntFlags;
import records.RecordListener;

import control.Control;
import control.ControlProvider;
import control.MarketDataChanges;
import control.Record;

import java.util.Map;

import orders.OrderDisplayModel;
import orders.OrderError;
import orders.OrderRulesCallback;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;
import orders.OrdersListener;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import sab.gt.shared.orders.OrderStatus;
import app.shared.recurringinvestment.RecurringInvestmentListener;
import app.shared.recurringinvestment.RecurringInvestmentManager;

import text.CoreUtils;

public abstract class OrderActivityBase extends StatefulActivityHolder implements OrderMessageListener, OrdersListener {
    /**
     * Message dialog state; setMessageState writes to it, so both cancel errors and non-blank
     * cancel response messages end up here.
     */
    public final ActivityStateHost.MessageDialogState messageHolder = new ActivityStateHost.MessageDialogState();
    /**
     * Progress dialog state for a cancel; onRefresh clears it through clearStateAndNotify, and
     * onClose and hideLoading dismiss it.
     */
    public final ActivityStateHost.ProgressDialogState cancelHandler = new ActivityStateHost.ProgressDialogState(true);
    public final Record record;
    public final ContractDescriptor conidExchange;
    public final OrderRequestController orderTracker;
    public final char orderSide;
    /**
     * Id returned by sendOrderOnce in startState and handed to forwardToDispatcher in stopState;
     * null until startState first runs.
     */
    public String orderRequestId;
    /**
     * Null until the rules callback arrives, so models built by createDisplayModel before then get
     * null rules.
     */
    public OrderRulesResponse orderRules;
    /**
     * Long.MAX_VALUE when the bundle carries no order id; the same value is given to the tracker.
     */
    public final long orderId;
    /**
     * Held in a field so that the instance startState adds is the same one stopState removes.
     */
    public final RecurringInvestmentListener recurringListener = this::scheduleRecurringRefresh;


    public OrderActivityBase(BaseSubscription.SubscriptionKey subscriptionKey, Bundle bundle) {
        super(subscriptionKey);
        // The contract string is required: without it the constructor throws before any field is
        // set.
        String conidExchangeStr = bundle.getString("sab.gt.activity.conidExchange", null);
        if (conidExchangeStr == null) {
            throw new IllegalArgumentException("CONID_EXCHANGE is mandatory but was not found");
        }
        conidExchange = new ContractDescriptor(conidExchangeStr);
        // The record is looked up with suffix "0" when ContractDetailsOpener is enabled, and with
        // a null suffix otherwise.
        String contractDetailsOpener = ContractDetailsOpener.isEnabled() ? "0" : null;
        record = Control.getInstance().getRecordWithSuffix(new ContractDescriptor(conidExchangeStr), contractDetailsOpener);
        // Bundle.getChar returns the char 0 when the key is missing, and that value is then sent
        // in the rules request.
        orderSide = bundle.getChar("sab.gt.act.contractdetails.orderSide");
        orderId = bundle.getLong("sab.gt.act.order.orderId", Long.MAX_VALUE);
        // The tracker is given this object as its listener, so its callbacks land in onRefresh,
        // onResponse and onError.
        orderTracker = new OrderRequestController(this, orderId, null);
    }

    @Override
    public void onRefresh() {
        // the order's status arrived (OrderRequestController.onFinished): a cancel's progress ends
        clearStateAndNotify(cancelHandler);
    }

    public boolean isCancellable() {
        // Needs a login, an order with a source, and an order reference, as text, that OrderStatus
        // allows to be cancelled; getOrder builds a fresh model for each of its two calls.
        return Control.getInstance().isLoggedIn() && getOrder().hasSource()
                && OrderStatus.cancellationAllowed(CoreUtils.toText(getOrder().getReference()));
    }

    public ContractDescriptor getConidExchange() {
        return conidExchange;
    }

    @Override
    public void setMessageState(String value) {
        messageHolder.showDefault(value);
    }

    @Override
    public void onClose() {
        cancelHandler.dismiss();
    }

    /** Hides the loading progress onRefresh shows. */
    public void hideLoading() {
        cancelHandler.dismiss();
    }

    @Override
    public void onResponse(OrderError order) {
        String message = order.getMessage();
        String infoMsg = ".onOrderCancelled OK: " + message + ", failureList=" + order.getFailureList();
        if (getLogger().extLogEnabled()) {
            getLogger().debug(infoMsg);
        }
        // A non-blank message is shown in the dialog; a blank one instead clears the state with a
        // null argument rather than cancelHandler.
        if (CoreUtils.isNotBlank(message)) {
            setMessageState(message);
        } else {
            clearStateAndNotify(null);
        }
    }

    /** The order the screen shows (createDisplayModel builds it). */
    public OrderDisplayModel getOrder() {
        // Nothing is cached here: each call builds a new model, so it reflects the rules held at
        // that moment.
        return createDisplayModel();
    }

    /** The tracked order with the rules held; subclasses may build the model otherwise. */
    public OrderDisplayModel createDisplayModel() {
        return orderTracker.createOrder(orderRules);
    }

    /** The id of the order this screen tracks. */
    public long orderKey() {
        return orderId;
    }
    public abstract IntFlags getDataSource();

    @Override
    public void onOrderResult(Map list, Long uid, Long serverOrderId, String message, String orderRef) {
    }

    @Override
    public void onError(String message) {
        getLogger().err(".fail Order cancel failed: " + message);
        setMessageState(message);

    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public OrderRequestController getTracker() {
        return orderTracker;
    }

    public Record getRecord() {
        return record;
    }

    public abstract void onOrderRulesLoaded(OrderRulesResponse informationGroup);

    @Override
    public void attachActivity(Activity activity) {
    }

    @Override
    public void attachHost(ActivityHost host) {
        // The tracker's view is detached before the new host is attached.
        orderTracker.detachView();
        super.attachHost(host);
    }

    @Override
    public void detachActivity(Activity activity) {
    }

    @Override
    public void detachHost(ActivityHost previousConnectedActivity) {
        super.detachHost(previousConnectedActivity);
        Record record1 = getRecord();
        // Fires the record listener with null changes after detaching; the refresh is posted and
        // reads getHost only when it runs, so a host attached later still receives the current
        // record.
        recordListener.onRecordChange(record1, null);
    }

    /**
     * Updates view upon changes in quote.
     */
    public final ControlProvider recordListener = new ControlProvider() {

        @Override
        public void onRecordChange(Record record, MarketDataChanges changes) {
            // Deferred through post; the host is looked up when the posted task runs, not when the
            // change arrives.
            post(() ->refreshRecord(record));
        }

        private void refreshRecord(Record record) {
            //! Note: use currently connected activity
            ActivityHost activity = getHost();
            // Only a host that implements RecordListener and still returns an activity from
            // getActivityIfSafe is updated; for any other host the update is dropped.
            if (activity instanceof RecordListener) {
                if (activity.getActivityIfSafe()!=null) {
                    ((RecordListener) activity).updateFromRecord(record);
                }
            }
        }

        @Override
        public IntFlags getConnection() {
            return getDataSource();
        }
    };

    @Override
    public void startState() {
        super.startState();
        // Rules are requested once per start, for this contract and side; the id is kept so
        // stopState can pass it back.
        orderRequestId = Control.getInstance().sendOrderOnce(new OrderRulesParams(conidExchange.getDescriptor(), orderSide, null, null), orderRulesListener);
        orderTracker.request(true);
        Record record1 = getRecord();

        // A snapshot is requested only when subscribeListener returns true; stopState does the
        // same on unsubscribe.
        if (record1.subscribeListener(recordListener, true)) {
            Control.getInstance().sendRecordSnapshot(record1);
        }
        RecurringInvestmentManager manager = RecurringInvestmentManager.getInstance();
        manager.addListener(recurringListener);
    }

    @Override
    public void stopState() {
        Record record1 = getRecord();
        if (record1.unsubscribeListener(recordListener, true)) {
            Control.getInstance().sendRecordSnapshot(record1);
        }
        // The tracker is cancelled and the rules request id forwarded before the
        // recurring-investment listener is removed.
        orderTracker.cancel();
        Control.getInstance().forwardToDispatcher(orderRequestId);
        RecurringInvestmentManager manager = RecurringInvestmentManager.getInstance();
        manager.removeListener(recurringListener);
    }

    public final OrderRulesCallback orderRulesListener = new OrderRulesCallback() {

        @Override
        public void onError(String message) {
            getLogger().err(".IOrderRulesProcessor failed:" + message);
        }

        @Override
        public void onRulesReceived(OrderRulesResponse rulesResponse) {
            // Rules are stored on the callback's own thread and only the subclass notification is
            // posted, so getOrderRules can already return them before onOrderRulesLoaded runs.
            setOrderRules(OrderActivityBase.this, rulesResponse);
            post(() -> onRulesLoaded(rulesResponse));
        }

        public final void onRulesLoaded(OrderRulesResponse rules) {
            onOrderRulesLoaded(rules);
        }
    };

    public static void setOrderRules(OrderActivityBase activityBase, OrderRulesResponse rulesResponse) {
        activityBase.orderRules = rulesResponse;
    }

    private void scheduleRecurringRefresh() {
        // Posted, as record updates are, so the host attached at run time receives it.
        post(this::refreshRecurringInvestment);
    }


    private void refreshRecurringInvestment() {
        // The cast fails with ClassCastException if the attached host is not a
        // PostTradeListener; a null host is skipped.
        PostTradeListener host = (PostTradeListener) getHost();
        Record currentRecord = getRecord();
        if (host!=null) {
            host.updateRecurringInvestment(currentRecord);
        }
    }
}
