/*
 * Drives order-rule requests and record updates for an exit-strategy screen. It keeps a record
 * controller fed either from the live record stream or, in snapshot-only mode, from a cached
 * record plus snapshot requests. startState subscribes the controller, the optional snapshot and
 * the order request; pause and resetRequestState undo the same three steps in the same order, then
 * run the base reset. Rules are requested explicitly, for bracket orders attached to an existing
 * order or to the current position, and every rules response is passed on to the host.
 */
package trading.activity.orders;

import android.app.Activity;

import control.ContractKey;
import control.Control;
import control.OrderTicket;
import control.PriceRule;
import control.Record;
import control.RecordListener;

import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscription;
import orders.OrderTypeToken;
import orders.TimeInForce;

import app.records.RecordHolder;

import app.activity.contractdetails.PositionSectionHolder;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.activity.orders.AttachOrderState;
import app.shared.activity.orders.BaseOrderSubscriptionLogic;
import app.shared.activity.orders.OrderBuilder;
import app.shared.activity.orders.OrderEntryCallbacks2;
import app.shared.activity.orders.OrderRequestController;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

public class OrderEditActivity2 extends BaseOrderSubscriptionLogic {

    /**
     * The constructor sets stateHost to this same object. host supplies the contract name and the
     * rules callback; stateHost supplies the chart state handler and the resumed flag.
     */
    public final ExitStrategySubscription host;
    public final StatefulActivityHolder stateHost;
    /**
     * Starts true for trading classes that ContractKey marks as snapshot-only, and
     * activateSnapshot can turn it on later; nothing in this class turns it off.
     */
    public boolean snapshotEnabled;   // state for snapshot mode
    /**
     * Loaded from the control by contract key, either at construction in snapshot mode or on
     * demand by getOrLoadRecord.
     */
    public Record cachedRecord;
    public RecordHolder controller;
    /**
     * Set once a position rule request has gone out, so requestRulesForPosition sends at most one
     * such request per instance.
     */
    public final AtomicBoolean secondaryRulesRequested = new AtomicBoolean();
    /**
     * Forwards snapshot records to the controller; records that arrive before setController is
     * called are dropped.
     */
    public final RecordListener recordListener = new RecordListener() {
        @Override
        public void onRecord(Record record) {
            if (controller != null) {
                controller.onRecord(record);
            }
        }
    };

    public OrderEntryCallbacks2 activityHost;

    public OrderEditActivity2(ExitStrategySubscription host, OrderBuilder builder) {
        super(builder);
        this.host = host;
        final OrderTicket record = builder.getRecord();
        snapshotEnabled = ContractKey.isSnapshotOnly(record.getTradingClass());
        if (snapshotEnabled) {
            cachedRecord = Control.getControl().getRecordByConidEx(getContractKey());
        }
        activityHost = builder.getProvider();
        stateHost = host;
        getChartSubscription().setKeyData(record.getStreamKey(), record);
    }

    public ChartSubscription getChartSubscription() {
        return (ChartSubscription)stateHost.getStateHandler();
    }

    public final String getContractKey() {
        return getRecord().getContractKeyString();
    }

    public Record getCurrentRecord() {
        // In snapshot mode this returns the cached record, loading it if needed; otherwise it
        // returns the builder's live record.
        return snapshotEnabled ? getOrLoadRecord() : getRecord();
    }

    public final Record getOrLoadRecord() {
        if (cachedRecord == null) {
            cachedRecord = Control.getControl().getRecordByConidEx(getContractKey());
        }
        return cachedRecord;
    }

    public RecordHolder getController() {
        return controller;
    }

    public void setController(RecordHolder controller) {
        this.controller = controller;
    }

    public void requestSecondaryRules(OrderSubscription orderStatusRecord, OrderRulesResponse response) {
        MessageUtils.logWithFlag("requestSecondaryRules orderStatusRecord=" + orderStatusRecord, true);
        final PriceRule priceRule = response.getPriceRuleSet();
        final OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        final OrderTypeToken token = OrderTypeToken.fromKey(orderStatusRecord.getOrderTypeKey());
        final boolean precise = token == OrderTypeToken.MIDPRICE;
        final String symbol = token.getApiName();
        final Number qty = orderStatusRecord.getTotalSizeOrCash();
        final boolean cashQty = orderStatusRecord.isCashQuantity(); // cash quantity
        final String limitValue = orderStatusRecord.getLimit();
        final String limitPriceValue = orderStatusRecord.getLimitPrice();
        // MIDPRICE orders take their price from getLimit and all other types from getLimitPrice;
        // the chosen string is parsed with the response's price rule, and so is the stop price.
        final Double limitPrice = priceRule.parseBoxed(precise ? limitValue : limitPriceValue);
        final Double stopPrice = priceRule.parseBoxed(orderStatusRecord.getStopPrice());
        final Double offset = orderStatusRecord.getOffsetAmount();
        final Double trailOffset = orderStatusRecord.getTrailingAmount();
        // Bracket orders requested here are always GTC and never overnight.
        final String tif = TimeInForce.GTC.getValue();
        final Boolean overnight = false;
        // The size goes into exactly one slot. With cash quantity on and a total of 500,
        // cashQuantity is 500 and quantity is null; with it off, the reverse.
        final Number cashQuantity = cashQty ? qty : null;
        final Number quantity = cashQty ? null : qty;
        final String trailingAmountUnit = orderStatusRecord.getTrailingAmountUnit();

        // the stop price also serves as the aux price
        requestSecondaryRules(type, OrderRules.buildSecondaryRequest(priceRule, type, false,
                quantity, cashQuantity, orderStatusRecord.getDisplay(), symbol, limitPrice, stopPrice, stopPrice,
                offset, trailOffset, tif, overnight, trailingAmountUnit, null, null, null));
    }

    public void requestRulesForPosition(OrderRulesResponse response) {
        // A null response, or a position request already sent, ends the call here.
        if (response == null || secondaryRulesRequested.get()) return;
        final PriceRule priceRule = response.getPriceRuleSet();
        final OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        final Record record = getRecord();
        // The size is the absolute value of the position parsed from its label: a short position
        // of -100 gives 100, and an unparsable label gives 0.0.
        final Double qty = NumberUtils.parseNumber(
                PositionSectionHolder.resolvePositionLabel(record, host.getContractName()));
        final double quantity = qty == null ? 0.0 : Math.abs(qty.doubleValue());
        final String symbol = OrderTypeToken.LIMIT.getApiName();
        final String limitPrice = AttachOrderState.buildAttachPrice(record, response);
        final String tif = TimeInForce.GTC.getValue();
        final Boolean overnight = false;
        // Without an attach price nothing is sent and the flag stays clear, so a later response
        // can try again.
        if (CoreUtils.isEmpty(limitPrice)) return;
        MessageUtils.logWithFlag("requestSecondaryRules for position", true);
        requestSecondaryRules(type, OrderRules.buildSecondaryRequest(priceRule, type, false,
                quantity, null, null, symbol, limitPrice, null, null, null, null, tif, overnight, null, null,
                null, null));
        // The flag is set only after the request has been handed off.
        secondaryRulesRequested.set(true);
    }

    public void subscribeRecord() {
        // Snapshot records arrive through recordListener; the cast below assumes the host activity
        // is an ExitStrategyActivity.
        Control.getControl().requestSnapshot(getContractKey(), recordListener, ContractKey.PROFESSIONAL);
        Activity activity = activityHost.getActivity();
        if (activity != null) {
            ((ExitStrategyActivity)activity).updateSnapshotButton();
        }
    }

    public void activateSnapshot() {
        // One-way switch, so a second call does nothing. controller must already be set, because
        // it receives the fresh cached record at once, before the snapshot request goes out.
        if (!snapshotEnabled) {
            snapshotEnabled = true; // sets snapshot-only mode
            cachedRecord = Control.getControl().getRecordByConidEx(getContractKey());
            controller.onRecord(cachedRecord);
            subscribeRecord();
        }
    }

    public void saveAndRefresh() {
        // The controller always subscribes to the live record; snapshot mode adds a snapshot
        // request on top, and then the order request is reissued.
        getRecord().subscribe(controller);
        if (snapshotEnabled) {
            subscribeRecord();
        }
        final OrderRequestController subscription2 = getSubscription();
        if (subscription2 != null) {
            subscription2.request(false);
        }
    }

    public void requestInitialRulesIfNeeded() {
        requestRulesIfNeeded(getRecord(), getChar(), OrderRulesType.INITIAL);
    }

    @Override
    public boolean shouldRequestRules(OrderRulesResponse response, OrderRulesType orderRulesType) {
        return false;
    }

    @Override
    public void onRulesReceived(OrderRulesResponse orderRulesResponse, char priceCap) {
        // priceCap is not used; only the response is passed to the host.
        host.onOrderRulesReceived(orderRulesResponse);

    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        // After the base pause, the activity is removed as the controller's listener.
        controller.setListener(null);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        controller.setListener((ExitStrategyActivity)activity);
        // The current record is pushed to the controller only while the state holder is resumed.
        // The casts assume the activity is an ExitStrategyActivity.
        if (stateHost.isResumed()) {
            if (snapshotEnabled) {
                ((ExitStrategyActivity)activity).updateSnapshotButton();
            }
            controller.onRecord(getCurrentRecord());
        }
    }

    /** The host's order callbacks (replaced when the activity is detached). */
    public void setCallbacks(OrderEntryCallbacks2 callbacks) {
        activityHost = callbacks;
    }

    /** The activity is attached: it becomes the record listener, as on a resume. */
    public void attachActivity(ExitStrategyActivity activity) {
        onResume(activity);
    }

    /** The host state started: the record stream (or snapshot) and the order request resume. */
    public void startState() {
        saveAndRefresh();
    }

    /** The host state stopped: listener, snapshot and order request are released. */
    public void pause() {
        resetRequestState();
    }

    @Override
    public void resetRequestState() {
        // Reverses saveAndRefresh step by step: the controller is unsubscribed from the live
        // record, the snapshot is released in snapshot mode, the order request is cancelled, and
        // the base reset runs last.
        getRecord().unsubscribeListener(controller, true);
        if (snapshotEnabled) {
            Control.getControl().requestSnapshotFor(getContractKey());
        }
        final OrderRequestController subscription = getSubscription();
        if (subscription != null) {
            subscription.cancel();
        }
        super.resetRequestState();
    }
}
