/*
 * Keeps the post-trade screen's state alive while hosts attach and detach. startState subscribes
 * the leg listener to the leg records, starts the live-orders table when a chart handler exists,
 * and subscribes the order feed when an OCA group id was passed in. stopState undoes these and
 * also releases the underlying listener. Record and order callbacks are deferred and reach the
 * PostTradeExperienceFragment only while its activity is available. Order updates are folded into
 * entriesById and orderNamesById and republished as a fresh PostTradeSummary through LiveData. A
 * second LiveData carries the empty-state placeholder, which is re-checked 600 ms after
 * auto-update changes.
 */
package trading.activity.orders;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.alerts.AlertsUtility;

import app.compat.AndroidResources;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import app.contract.state.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.Control;
import control.ControlProvider;
import control.MarketDataChanges;
import control.Record;

import orders.list.FilteredOrdersLogic;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kotlin.Pair;

import fix.message.ApiMessage;

import app.order2.OrderListManager;
import app.order2.OrderListRequestParams;
import app.order2.OrderRecord;

import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrdersStatusFilter;

import app.activity.base.ActivityHost;
import sab.gt.activity.orders.posttrade.OrderSummaryData;
import sab.gt.activity.orders.posttrade.PostTradeEntry;
import sab.gt.activity.orders.posttrade.PostTradeSummary;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.orders.OrderActivityBase;
import app.shared.activity.orders.OrderEntryView2;
import shared.app.BaseTwsPlatform;
import app.shared.chart.ChartHelper;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import app.orders.ui.RefreshableList;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.BulletinPredicate;

/**
 * Subscription behind the post-trade screen: follows the underlying and leg records, the live orders
 * table and, when an OCA group is given, the orders of that group.
 */
public class PostTradeExperienceSubscription extends OrderActivityBase implements OrderListManager.OrderListListener {
    /**
     * Columns returned by getDataSource for this subscription's record.
     */
    public static final IntFlags ALL_COLUMNS = new IntFlags(MarketDataField.L_ASK,
            MarketDataField.L_BID,
            MarketDataField.L_LAST_SIZE,
            MarketDataField.L_CLOSE,
            MarketDataField.L_ASK_SIZE1,
            MarketDataField.L_LAST,
            MarketDataField.L_BID_SIZE1,
            MarketDataField.L_RT_VOLUME,
            MarketDataField.L_VOLUME,
            MarketDataField.L_HIGH,
            MarketDataField.L_AVG_VOLUME,
            MarketDataField.L_VALUE_AVG_VOLUME,
            MarketDataField.L_FUTURE_OPEN_INT,
            MarketDataField.L_LOW,
            MarketDataField.L_OPTION_IMPLIED_VOL,
            MarketDataField.L_OPTION_HISTORICAL_VOL,
            MarketDataField.L_PROBABILITY_MAX_RETURN);

    /**
     * Columns of the live-orders table built in the constructor.
     */
    public static final IntFlags LIVE_COLUMNS = new IntFlags(MarketDataField.L_ASK,
            MarketDataField.L_BID,
            MarketDataField.L_CLOSE,
            MarketDataField.L_ASK_SIZE1,
            MarketDataField.L_LAST,
            MarketDataField.L_BID_SIZE1,
            MarketDataField.L_RT_VOLUME,
            MarketDataField.L_FUTURE_OPEN_INT);

    /**
     * Base columns requested by the underlying listener; the leg listener uses MINIMAL_COLUMNS
     * instead.
     */
    public static final IntFlags LEG_COLUMNS = new IntFlags(MarketDataField.L_ASK,
            MarketDataField.L_BID,
            MarketDataField.L_LAST,
            MarketDataField.L_COST);

    public static final IntFlags MINIMAL_COLUMNS = new IntFlags(MarketDataField.L_LAST);

    /**
     * Exposed only through getRequestedFlag; nothing in this class reads or sets it.
     */
    public final AtomicBoolean requested;
    public final RefreshableList ordersTableModel;
    public final SecType secType;
    public final BulletinPredicate orderFilter;
    public final String ocaGroupId;
    public final String accountId;
    public final MutableLiveData<PostTradeSummary> summaryLiveData;
    /**
     * A LinkedHashMap keeps insertion order, which after a rebuild is the sorted order, and
     * summaries are built from values() in that order.
     */
    public final Map<Long, PostTradeEntry> entriesById;
    /**
     * Holds a name only for orders with a non-null description, so it can have fewer entries than
     * entriesById.
     */
    public final Map<Long, String> orderNamesById;
    public final OrderListManager postTradeFeed;
    public final ControlProvider legListener;
    public final ControlProvider underlyingListener;
    /**
     * Cleared in attachHost and stopState, set from currentHost() in detachHost, and refreshed in
     * onOrderRulesLoaded when set.
     */
    public OrderEntryView2 activeFragment;
    public boolean autoUpdate;
    // Underlying record, loaded once.
    public Record underlyingRecord;
    // Created on the first scheduleRefresh() call.
    public AlertsUtility.MtaAlertInitializer alertInitializer;
    public MutableLiveData<PlaceholderState> emptyStateLiveData;
    /**
     * Kept as one Runnable instance so setAutoUpdate can cancel the pending check with
     * removeCallbacks before posting it again.
     */
    public Runnable delayedUpdate = this::showPlaceholderIfNeeded;
    /**
     * Once set by dismissEmptyState, showPlaceholderIfNeeded never shows the placeholder again.
     */
    public boolean dismissed = false;

    public PostTradeExperienceSubscription(BaseSubscription.SubscriptionKey subKey, Bundle extras) {
        super(subKey, extras);
        // Watches for order updates in the OCA group.
        postTradeFeed = new OrderListManager("post_trade", this);
        entriesById = new LinkedHashMap<>();
        orderNamesById = new LinkedHashMap<>();

        // Forwards underlying record updates to the fragment.
        underlyingListener = new ControlProvider() {

            @Override
            public void onRecordChange(Record record, MarketDataChanges changes) {
                // Handling is deferred with post() rather than run inside the record callback.
                post(() -> updateFromUnderlying(record, changes));
            }

            public final void updateFromUnderlying(Record record, MarketDataChanges changes) {
                ActivityHost host = currentHost();

                // Updates are dropped when the host is not the post-trade fragment or its activity
                // is unavailable.
                if (host instanceof PostTradeExperienceFragment && host.getActivityIfSafe() != null) {
                    ((PostTradeExperienceFragment) host).updateFromUnderlyingRecord(record, changes);
                }
            }

            @Override
            public IntFlags getConnection() {
                IntFlags result = new IntFlags(getLegColumns());

                // The time-zone field is requested only when the chart time-zone feature is
                // allowed.
                if (AllowedFeatures.isChartTimeZoneEnabled()) {
                    result.add(MarketDataField.L_TIME_ZONE);
                }

                return result;
            }
        };

        // Forwards leg record updates to the fragment.
        legListener = new ControlProvider() {
            private void updateLeg(Record record, MarketDataChanges change) {
                ActivityHost host = currentHost();

                if (host instanceof PostTradeExperienceFragment && host.getActivityIfSafe() != null) {
                    ((PostTradeExperienceFragment) host).updateFromLegRecord(record, change);
                }
            }

            @Override
            public void onRecordChange(Record record, MarketDataChanges changes) {
                post(() -> updateLeg(record, changes));
            }

            @Override
            public IntFlags getConnection() {
                return getMinimalColumns();
            }
        };
        // Accepts a message whose order id equals this subscription's order id, or whose OCA group
        // equals that order id as text. nameCache stores the group per order id so later messages
        // without an OCA tag still match. For order 42, a message for order 50 carrying group "42"
        // is cached, and a later message for 50 with no group tag finds "42" and is accepted.
        orderFilter = new BulletinPredicate() {
            public Map<String, String> nameCache = new Hashtable<>();

            public boolean matches(ApiMessage msg) {
                Long orderId = FieldTags.ORDER_ID.getLong(msg);
                if (CoreUtils.objectsEqual(orderId, idOf(PostTradeExperienceSubscription.this))) {
                    return true;
                }

                String oca = Long.toString(currentIdOf(PostTradeExperienceSubscription.this));
                String ocaGroup = FieldTags.OCA_GROUP.getString(msg);

                String idStr = (orderId != null) ? Long.toString(orderId) : null;

                if (ocaGroup == null) {// No OCA group in the message: fall back to the cached one.
                    ocaGroup = nameCache.get(idStr);
                } else if (CoreUtils.stringsEqual(ocaGroup, oca)) {// Remember the OCA group for this order id.
                    nameCache.put(idStr, ocaGroup);
                }

                return CoreUtils.stringsEqual(ocaGroup, oca);
            }

            @Override
            public boolean accept(Object message) {
                return matches((ApiMessage) message);
            }
        };
        requested = new AtomicBoolean(false);
        // Live orders table of the contract.
        ordersTableModel = new ContractJaltaVioTableModel(getConidExchange(),
                new ArrayList<Integer>(LIVE_COLUMNS.getValues()));

        // The table shows orders of every status that pass orderFilter.
        FilteredOrdersLogic fol = (FilteredOrdersLogic) ordersTableModel.getLogic();
        fol.filter(orderFilter);
        fol.setStatusFilter(OrdersStatusFilter.ALL);
        fol.setEnabled(true);
        // Contract details are required; a missing parcelable throws IllegalArgumentException.
        ContractSelectedParcelable csp = (ContractSelectedParcelable) extras.getParcelable("sab.gt.contractdetails.data");

        if (csp == null) {
            throw new IllegalArgumentException("CONTRACT_DETAILS_EXTRAS is mandatory but was not found");
        }

        String secType = csp.getSecType();

        // An empty security type in the contract details falls back to the underlying security
        // type from the extras.
        if (CoreUtils.isEmpty(secType)) {
            secType = extras.getString("sab.gt.activity.underlying.secType");
        }

        this.secType = SecType.fromCode(secType);
        this.ocaGroupId = extras.getString("sab.gt.act.order.oca_group_id");
        this.accountId = extras.getString("sab.gt.act.order.account");

        // hasOcaGroup is fixed here from whether a group id was passed, and later summaries copy
        // it; the entry lists start empty.
        summaryLiveData = new MutableLiveData<>(new PostTradeSummary(ocaGroupId != null, Collections.emptyList(), Collections.emptyList()));
        emptyStateLiveData = new MutableLiveData<>(null);

        Boolean checked = false;

        // Auto-update starts on only without an OCA group and when the saved show-more-details
        // setting is on.
        if (!summaryLiveData.getValue().hasOcaGroup() && AppConfig.instance.getPostTradeShowMoreDetails()) {
            checked = true;
        }

        autoUpdate = checked;

        // Inactive record without an OCA group: the chart handler is set up here.
        if (ChartHelper.isRecordInactive(getRecord()) && !summaryLiveData.getValue().hasOcaGroup()) {
            ActivityStateHandler chartState = new PostTradeExperienceChartSubscription(this);
            chartState.setKeyData(getConidExchange(), getRecord());
            setStateHandler(chartState);
        }

        // Non-null only when the constructor installed the chart handler above, since
        // createStateHandler returns null.
        ChartSubscription chartState = getChartSubscription();

        if (chartState != null) {
            chartState.setOrdersModel(ordersTableModel);
        }

        loadUnderlyingRecord(getRecord());
    }

    /**
     * Posts a placeholder only when the setting is on, none is currently shown and the user has
     * not dismissed it.
     */
    private void showPlaceholderIfNeeded() {
        if (AppConfig.instance.getPostTradeShowMoreDetails() && emptyStateLiveData.getValue() == null && !dismissed) {
            emptyStateLiveData.setValue(new PlaceholderState());
        }
    }

    public static IntFlags getMinimalColumns() {
        return MINIMAL_COLUMNS;
    }

    public static IntFlags getLegColumns() {
        return LEG_COLUMNS;
    }

    /**
     * Both this and currentIdOf return orderId; orderFilter uses one for the direct id match and
     * the other for the OCA group comparison.
     */
    public static long idOf(PostTradeExperienceSubscription subscription) {
        return subscription.orderId;
    }

    public static long currentIdOf(PostTradeExperienceSubscription subscription) {
        return subscription.orderId;
    }

    @Override
    public OrderDisplayModel getOrder() {
        return getTracker().createOrder(getOrderRules());
    }

    @Override
    public void onOrderRulesLoaded(OrderRulesResponse canonicalRules) {
        if (activeFragment != null) {
            activeFragment.updateMainOrderFromOrderData();
        }
    }

    public void onError2(String message) {
        logger().err(message);
    }

    public void observeSummary(LifecycleOwner lo, Observer<PostTradeSummary> observer) {
        summaryLiveData.observe(lo, observer);
    }

    public void observeEmptyState(LifecycleOwner lo, Observer<PlaceholderState> observer) {
        emptyStateLiveData.observe(lo, observer);
    }

    public PostTradeExperienceChartSubscription getChartSubscription() {
        return (PostTradeExperienceChartSubscription) super.getStateHandler();
    }

    @Override
    public PostTradeExperienceChartSubscription createStateHandler() {
        // The chart handler is set up in the constructor instead.
        return null;
    }

    public PostTradeSummary getSummary() {
        PostTradeSummary summary = summaryLiveData.getValue();
        Objects.requireNonNull(summary);
        return summary;
    }

    /**
     * Feed callbacks are moved to the main thread before touching the maps and the LiveData.
     */
    @Override
    public void onOrdersUpdated(Map<Long, OrderRecord> responseData, Long entityId, List<Integer> changedTags) {
        BaseTwsPlatform.runOnMainThread(() -> applyOrderUpdate(entityId, responseData));
    }

    /**
     * Also sets dismissed, so later auto-update changes cannot bring the placeholder back.
     */
    public void dismissEmptyState() {
        emptyStateLiveData.setValue(null);
        dismissed = true;
    }

    // The subscription's own order comes first, the rest by ascending order id.
    public final int compareOrderEntries(Map.Entry<Long, OrderRecord> a, Map.Entry<Long, OrderRecord> b) {
        long aId = a.getValue().getOrderId();
        long bId = b.getValue().getOrderId();

        // Compares a before b, so when a is the subscription's own order or has the smaller id it
        // sorts first; equal, non-own ids return 0.
        if (aId == orderId || aId < bId) {
            return -1;
        } else if (bId == orderId || bId < aId) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Collects a label/value pair for each summary field with a non-empty value. The description
     * falls back to an empty string, and the directed exchange gets the US-overnight suffix. The
     * entry id is the map key as text.
     */
    public final void addSummaryEntry(Map.Entry<Long, OrderRecord> entry) {
        Long key = entry.getKey();
        OrderRecord record = entry.getValue();
        List<Pair<String, String>> values = new ArrayList<>();

        for (OrderSummaryData data : OrderSummaryData.getEntries()) {
            String value = data.getValueFromOrderRecord(record);

            if (CoreUtils.isNotEmpty(value)) {
                values.add(new Pair<>(data.getLabel(), value));
            }
        }

        String contractName = record.getOrderDescriptionWithContractAndExchange();

        if (contractName == null) {
            contractName = "";
        }

        entriesById.put(key, new PostTradeEntry(String.valueOf(key), contractName, BaseUIUtil.appendSuffix(record.getDirectedExchange(), Boolean.TRUE.equals(record.isUSOvernightTrading())), values));

        if (record.getOrderDescriptionWithContractAndExchange() != null) {
            orderNamesById.put(key, record.getOrderDescriptionWithContractAndExchange());
        }
    }

    public final void applyOrderUpdate(Long entityId, Map<Long, OrderRecord> responseData) {
        // A null entity id or a size mismatch, for example 2 cached entries against 3 received
        // orders, triggers a full rebuild in sorted order. Otherwise only the changed order is
        // rebuilt.
        if (entityId == null || responseData.size() != entriesById.size()) {// Rebuild the whole list.
            entriesById.clear();
            orderNamesById.clear();

            responseData.entrySet().stream().sorted((a, b) -> compareOrderEntries(a, b)).forEach(entry -> addSummaryEntry(entry));
        } else {// Only apply the updated order.
            OrderRecord order = responseData.get(entityId);

            // In the single-order path the updated order and its cached entry must both exist;
            // requireNonNull throws NullPointerException otherwise.
            Objects.requireNonNull(order);

            PostTradeEntry oldEntry = entriesById.get(entityId);

            Objects.requireNonNull(oldEntry);

            List<Pair<String, String>> values = new ArrayList<>();

            for (OrderSummaryData data : OrderSummaryData.values()) {
                String value = data.getValueFromOrderRecord(order);

                if (CoreUtils.isNotEmpty(value)) {
                    values.add(new Pair<>(data.getLabel(), value));
                }
            }

            String contractName = order.getOrderDescriptionWithContractAndExchange();

            if (contractName == null) {
                contractName = "";
            }

            // The replacement keeps the cached entry's id and rebuilds everything else from the
            // new order.
            PostTradeEntry newEntry =
                    new PostTradeEntry(oldEntry.getId(),
                            contractName,
                            BaseUIUtil.appendSuffix(order.getDirectedExchange(),
                                    Boolean.TRUE.equals(order.isUSOvernightTrading())),
                            values);

            entriesById.put(entityId, newEntry);

            if (order.getOrderDescriptionWithContractAndExchange() != null) {
                orderNamesById.put(entityId, order.getOrderDescriptionWithContractAndExchange());
            }
        }

        PostTradeSummary current = summaryLiveData.getValue();

        Objects.requireNonNull(current);
        // A new summary object with copied lists is published on every update, so observers always
        // receive a fresh value.
        summaryLiveData.setValue(new PostTradeSummary(current.hasOcaGroup(), new ArrayList<PostTradeEntry>(entriesById.values()), new ArrayList<String>(orderNamesById.values())));
    }

    public final void onOrderStatusFailed(String error) {
        ActivityHost host = currentHost();

        // Loading is hidden and the error reported only while the post-trade fragment host has an
        // available activity.
        if (host instanceof PostTradeExperienceFragment && host.getActivityIfSafe() != null) {
            hideLoading();
            ((PostTradeExperienceFragment) host).onOrderStatusRequestFailed(error);
        }
    }

    @Override
    public IntFlags getDataSource() {
        return ALL_COLUMNS;
    }

    /**
     * Subscribes the leg listener; cancelJaltaVio uses the boolean result to choose which legs to
     * send.
     */
    public final boolean hasLegOrder(Record rec) {
        return rec.subscribeListener(legListener, true);
    }

    @Override
    public void showMessage(final String msg) {
        // The error is deferred with post() and then goes through onOrderStatusFailed.
        post(() -> onOrderStatusFailed(msg));
    }

    /**
     * Unsubscribes the leg listener; cancelLegOrders uses the boolean result to choose which legs
     * to send.
     */
    public final boolean hasLegTrade(Record rec) {
        return rec.unsubscribeListener(legListener, true);
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceSubscription";
    }

    public SecType getSecType() {
        return secType;
    }

    /**
     * Shows the alert, creating it on first use.
     */
    public void scheduleRefresh() {
        if (alertInitializer == null) {
            alertInitializer = new AlertsUtility.MtaAlertInitializer(this);
        }

        alertInitializer.show();
    }

    public void setAutoUpdate(boolean autoUpdate) {
        // The setting is persisted only without an OCA group. With a group, auto-update changes
        // only this instance.
        if (!getSummary().hasOcaGroup()) {
            AppConfig.instance.setPostTradeShowMoreDetails(autoUpdate);
        }

        this.autoUpdate = autoUpdate;

        // Cancelling before re-posting collapses rapid toggles into a single placeholder check 600
        // ms after the last one.
        BaseTwsPlatform.removeCallbacks(delayedUpdate);

        BaseTwsPlatform.postDelayed(delayedUpdate, 600L);
    }

    /**
     * @return auto update preference.
     */
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Adds the leg listener to the leg records and sends the records that need it.
     */
    public final void cancelJaltaVio() {
        List<Record> legs = getRecord().getLegs();

        if (!legs.isEmpty()) {
            // Only legs whose subscribe call returns true are sent, and nothing is sent when none
            // qualify.
            legs = legs.stream().filter(rec -> hasLegOrder(rec)).collect(Collectors.toList());

            if (!legs.isEmpty()) {
                Control.getInstance().sendRecordList(legs);
            }
        }
    }

    /**
     * Starts refreshing the table if not already refreshing.
     */
    public final void startTableRefresh() {
        if (!ordersTableModel.isStarted()) {
            ordersTableModel.start();
        }
    }

    /**
     * Loads the underlying record once and listens to it.
     *
     * @param record record whose underlying is loaded.
     */
    public void loadUnderlyingRecord(Record record) {
        String underlyingId = record.getUnderlyingConid();

        // Runs at most once per instance and only when the record has a non-empty underlying
        // conid. The snapshot is sent only when adding the listener returns true.
        if (this.underlyingRecord == null && CoreUtils.isNotEmpty(underlyingId)) {
            Record underlyingRecord = Control.getInstance().getRecordByConid(underlyingId);
            this.underlyingRecord = underlyingRecord;

            if (underlyingRecord.subscribeListener(underlyingListener, true)) {//add listener
                Control.getInstance().sendRecordSnapshot(underlyingRecord);
            }
        }
    }

    public AtomicBoolean getRequestedFlag() {
        return requested;
    }

    public Record getUnderlyingRecord() {
        return underlyingRecord;
    }

    @Override
    public void attachHost(ActivityHost host) {
        // The fragment reference is dropped before the new host is attached.
        activeFragment = null;

        super.attachHost(host);
    }

    /**
     * Removes the leg listener from the leg records and sends the records that need it.
     */
    public final void cancelLegOrders() {
        List<Record> legs = getRecord().getLegs();

        if (!legs.isEmpty()) {
            legs = legs.stream().filter(rec -> hasLegTrade(rec)).collect(Collectors.toList());

            if (!legs.isEmpty()) {
                Control.getInstance().sendRecordList(legs);
            }
        }
    }

    /**
     * Stops refreshing the table if it is refreshing.
     */
    public final void stopTableRefresh() {
        if (ordersTableModel.isStarted()) {
            ordersTableModel.stop();
        }
    }

    @Override
    public void detachHost(ActivityHost host) {
        super.detachHost(host);

        // After the base detach, whatever currentHost() now returns is kept as the order view and
        // handed to the tracker.
        activeFragment = (OrderEntryView2) currentHost();

        getTracker().setOrderView(activeFragment);
    }

    /**
     * Removes the listener from the underlying record.
     */
    public final void cancelUnderlying() {
        Record underlyingRecord = this.underlyingRecord;

        if (underlyingRecord != null) {
            // The snapshot is sent only when removing the listener returns true; the underlying
            // record reference is kept.
            if (underlyingRecord.unsubscribeListener(underlyingListener, true)) {
                Control.getInstance().sendRecordSnapshot(underlyingRecord);
            }
        }
    }

    @Override
    public void startState() {
        // The base state starts first; then leg listeners are added, the table starts if a chart
        // handler exists, and the OCA feed is subscribed.
        super.startState();

        cancelJaltaVio();

        if (getChartSubscription() != null) {
            startTableRefresh();
        }

        PostTradeSummary summary = summaryLiveData.getValue();

        Objects.requireNonNull(summary);

        if (summary.hasOcaGroup()) {
            // hasOcaGroup is true only when a group id was passed to the constructor, so
            // requireNonNull does not fail here.
            postTradeFeed.subscribe(OrderListRequestParams.createOcaGroupFillParams(Objects.requireNonNull(ocaGroupId), accountId));
        }
    }

    @Override
    public void stopState() {
        // Table, legs and underlying are released before the base state stops; the OCA feed is
        // unsubscribed last.
        activeFragment = null;

        if (getChartSubscription() != null) {
            stopTableRefresh();
        }

        cancelLegOrders();
        cancelUnderlying();
        super.stopState();

        PostTradeSummary summary = summaryLiveData.getValue();

        Objects.requireNonNull(summary);

        if (summary.hasOcaGroup()) {
            postTradeFeed.unsubscribe();
        }
    }

    /**
     * Table of the contract's live orders.
     */
    private class ContractJaltaVioTableModel extends RefreshableList {

        /**
         * @param conIdEx    contract of the table.
         * @param dataSource columns of the table.
         */
        ContractJaltaVioTableModel(ContractDescriptor conIdEx, ArrayList<Integer> dataSource) {
            super(conIdEx, dataSource);
        }

        @Override
        public long getStableKey() {
            // Sets fixed extra bits on the base stable key.
            return super.getStableKey() | 0x1800000L;
        }

        @Override
        public String getEmptyText() {
            return AndroidResources.getString(R.string.NO_ORDERS);
        }

        @Override
        public String getModelName() {
            return "PostTradeExperienceSubscription.ContractJaltaVioTableModel";
        }

        @Override
        public String getSearchText() {
            return "pt";
        }
    }

    /**
     * Value posted when the empty-state placeholder should be shown.
     */
    public static class PlaceholderState {
    }
}
