/*
 * Holds the state behind one trade-details screen, keyed by execId and conid, and pushes that
 * state to whichever BaseTradeDetailsActivity is bound. onSubscribe loads data along one of three
 * paths. Without an aggregated trade, it sends a market data request whose callback stores a
 * TradeRecord. With an aggregated trade but no details yet, it asks the aggregated-trade service
 * for them. Once either is known, ensureOrder starts an order query. Every post to the activity
 * runs on the UI thread and is skipped while no activity is bound. Binding replays the cached
 * state, and unbinding clears the trade data so that it is loaded again.
 */
package app.activity.trades;

import android.app.Activity;
import android.widget.Toast;

import app.client.SubscriptionManager;

import control.Control;
import control.ControlProvider;
import control.Record;

import text.CoreUtils;

import rentenex.TradeCallback;
import rentenex.TradeRecord;

import java.util.HashMap;
import java.util.Map;

import orders.OrderListener;
import orders.OrderSubscription;

import app.activity.contractdetails.ContractDetailsState;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.activity.base.BaseSubscription;

import account.Account;
import app.contract2.ContractDescriptor;
import app.contract2.ContractDetailsOpener;
import app.flags.IntFlags;
import app.activity.trades.unlimited.UnlimitedTradesSubscription;
import app.net.CqeManager;
import app.net.ServiceResponse;

import utils.MessageUtils;
import utils.StringCallback;

import ws.services.AggTradeDataService;

public class TradeDetailsSubscription extends ActivityStateHost implements ControlProvider {

    public final String execId;
    public final String conid;
    /**
     * This is set by onTradeDetails, from the market data path.
     */
    public TradeRecord tradeInfo;
    /**
     * This is set once by setAggTrade, and choosing it switches onSubscribe to the
     * aggregated-trade path.
     */
    public AggTradeDataService.AggTrade aggTrade;
    public AggTradeDataService.AggTradeDetails aggTradeDetails;
    /**
     * This is created by ensureOrder and released by onUnsubscribe.
     */
    public OrderSubscription order;
    public Record record;
    public ServiceResponse cqeResult;

    /**
     * It becomes true after an order error or timeout and false when the order query finishes. It
     * is passed along with every order status post.
     */
    public boolean orderUpdated;

    public TradeDetailsSubscription(String execId, String conid, BaseSubscription.SubscriptionKey tag) {
        super(tag);
        this.execId = execId;
        this.conid = conid;
        // The subscription registers itself as soon as it is constructed.
        SubscriptionManager.addSubscription(this);
    }

    @Override
    public IntFlags getConnection() {
        return ContractDetailsState.requestedFields;
    }

    @Override
    public void onSubscribe() {
        if (aggTrade == null) {
            Control control = Control.getInstance();
            IntFlags requestFields = new IntFlags(DEFAULT_FIELDS);
            if (Control.getInstance().getCacheManager().isExtraFieldEnabled()) {
                // Field 34 is added to the default fields only when the cache manager enables the
                // extra field.
                requestFields.add(34);
            }
            // The reply arrives through TradeDetailsCallback, which calls onTradeDetails, which in
            // turn posts the trade and starts the order query.
            control.sendMarketDataRequest(execId, conid, requestFields, new TradeDetailsCallback(this));
        } else if (aggTradeDetails == null) {
            UnlimitedTradesSubscription.aggTradeService().
                    requestTradeDetails(aggTrade.getTradeId(), AggTradeDataService.AggTradeDetailsFields.allFields(), new AggTradeDataService.TradesDetailsListener() {

                @Override
                public void onError(String tradeId, String message) {
                    // On error the details stay null, but the aggregated trade is still posted,
                    // and no order query is started.
                    postAggTradeDetails();
                }

                @Override
                public void onDetails(String tradeId, AggTradeDataService.AggTradeDetails aggTradeDetailsUpdate) {
                    aggTradeDetails = aggTradeDetailsUpdate;
                    postAggTradeDetails();
                    ensureOrder();
                }
            });
        }
        else {
            // Both the trade and its details are already known, so only the order query needs to
            // run.
            ensureOrder();
        }
        SubscriptionManager.addSubscription(this);
        // The record subscription is renewed on every subscribe, whichever loading path was taken.
        subscribeRecord();
    }

    @Override
    public void onUnsubscribe() {
        unsubscribeRecord();
        // order is cleared so that the next subscribe creates a fresh order query through
        // ensureOrder.
        if (order != null) {
            order.unsubscribe();
            order = null;
        }
    }

    public final void unsubscribeRecord() {
        if (record != null) {
            record.unsubscribe(this);
        }
    }

    /**
     * Replays the cached state to a newly bound activity. tradeInfo takes precedence over
     * aggTrade, and the order status is only sent while Control reports a connection.
     */
    public void updateActivity(BaseTradeDetailsActivity act) {
        if (tradeInfo != null) {
            postTradeDetails();
        } else if (aggTrade != null) {
            postAggTradeDetails();
        }
        if (record != null) {
            act.updateFromRecord(record);
        }
        if (Control.getInstance().isConnected() && order != null) {
            act.onOrderStatusUpdate(order, orderUpdated);
        }
    }

    /**
     * Does nothing while an order query exists. The order id comes from the aggregated trade's
     * order id, or else from the TradeRecord's timestamp. With neither, no query is made.
     */
    public final void ensureOrder() {
        if (order == null) {
            Long id = null;
            if (aggTrade != null) {
                id = aggTrade.getOrderId();
            } else if (tradeInfo != null) {
                id = tradeInfo.getTimestamp();
            }
            if (id != null) {
                final OrderSubscription order = Control.getInstance().createOrderQuery(id);
                // The current status is posted before subscribing, so the activity shows the order
                // right away.
                postOrderStatus(order, orderUpdated);
                // The field is assigned only after subscribing succeeds.
                order.subscribe(orderListener, false, 30000L);
                this.order = order;
            }
        }
    }

    public final OrderListener orderListener = new OrderListener() {

        @Override
        public void onError(String msg) {
            onOrderUpdated();
        }

        @Override
        public void onStatus(Map status, Long size, Long filled, String cash, String avgPrice) {
        }

        @Override
        public void onTimeout() {
            onOrderUpdated();
        }

        @Override
        public void onFinished() {
            orderUpdated = false;
            postOrderUpdate();
        }
    };

    public final void onOrderUpdated() {
        orderUpdated = true;
        postOrderUpdate();
    }

    public final void postOrderUpdate() {
        postOrderStatus(order, orderUpdated);
    }

    public final void postOrderStatus(final OrderSubscription order, final boolean orderUpdated) {
        // The activity may be gone by now. In that case, or when there is no order, nothing is
        // posted.
        BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity();
        if (act != null && order != null) {
            act.runOnUiThread(() -> act.onOrderStatusUpdate(order, orderUpdated));
        }
    }

    public OrderSubscription getOrder() {
        return order;
    }

    public void setRecord(Record record) {
        // A new record is swapped in only if it differs by equals. Passing null drops the current
        // record and leaves nothing subscribed.
        if (this.record == null || !this.record.equals(record)) {
            unsubscribeRecord();
            this.record = record;
            subscribeRecord();
        }
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public void onRecord(Record record) {
        BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity();
        if (act != null) {
            act.updateFromRecord(record);
        }
    }

    public final void subscribeRecord() {
        if (record != null) {
            record.subscribe(this);
        }
    }

    @Override
    public void unbindActivity(final Activity activity) {
        unbindTradeDetailsActivity((BaseTradeDetailsActivity) activity);
    }

    public void unbindTradeDetailsActivity(BaseTradeDetailsActivity activity) {
        super.unbindActivity(activity);
        // Dropping the trade data means the next onSubscribe sends the market data request again.
        tradeInfo = null;
        aggTrade = null;
    }

    public void setAggTrade(AggTradeDataService.AggTrade aggTrade) {
        // Only the first aggregated trade is kept, and later calls are ignored.
        if (this.aggTrade == null) {
            this.aggTrade = aggTrade;
            if (isSubscribed()) {
                // While subscribed, this resubscribes so the request can follow the
                // aggregated-trade path.
                resubscribe();
            }
        }
    }

    @Override
    public void bindActivity(Activity activity) {
        BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity;
        updateActivity(act);
    }

    public void onTradeDetails(TradeRecord td) {
        tradeInfo = td;
        postTradeDetails();
        ensureOrder();
    }

    public final void postTradeDetails() {
        // The record is copied into a local first, so the UI-thread task shows the value from
        // posting time even if unbinding clears the field before it runs.
        final TradeRecord trd = tradeInfo;
        BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity();
        if (act != null) {
            act.runOnUiThread(() -> act.onTradeDetails(trd));
        }
    }

    public void postAggTradeDetails() {
        final AggTradeDataService.AggTrade aggTradeUpdate = aggTrade;
        final AggTradeDataService.AggTradeDetails aggTradeDetailsUpdate = aggTradeDetails;
        BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity();
        if (act != null) {
            act.runOnUiThread(() -> act.onTradeDetails(aggTradeUpdate, aggTradeDetailsUpdate));
        }
    }

    public ServiceResponse getCqeResult() {
        return cqeResult;
    }

    public void explainLiquidation(Activity f_activity) {
        Account account = Control.getInstance().getCurrentAccount();
        // Both an account and a TradeRecord are required. If either is missing, the request is
        // skipped and only a log line is written.
        if (account != null && tradeInfo != null) {
            CqeManager.getManager().sendRequest(f_activity,
                    "explain_liquidation_trades",
                    buildExplainParams(account), null, tradeInfo.getExtraData(), new StringCallback() {
                @Override
                public void onFailure(String msg) {
                    MessageUtils.logError("CQE request fail: " + msg);
                    BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) TradeDetailsSubscription.this.activity();
                    if (activity != null) {
                        activity.runOnUiThread(activity::onCqeFailed);
                    }
                }
                @Override
                public void onSuccess(Object result) {
                    onResponse((ServiceResponse) result);
                }
                private void onResponse(ServiceResponse result) {
                    // The response is stored before it is shown, so getCqeResult returns it even
                    // if no activity is bound.
                    setCqeResult(TradeDetailsSubscription.this, result);
                    BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) TradeDetailsSubscription.this.activity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> showCqeResult(activity));
                    }
                }
                private void showCqeResult(BaseTradeDetailsActivity activity) {
                    activity.onCqeSucceeded(cqeResultOf(TradeDetailsSubscription.this));
                }
            });
        } else {
            MessageUtils.logWithFlag("Cqe param account is null", true);
        }
    }

    public boolean hasInstrument() {
        // True when the record has a non-blank client id other than "-" and either the TradeRecord
        // has a date or the aggregated trade has a conidEx.
        if ((tradeInfo != null && tradeInfo.getDate() != null && record != null && CoreUtils.isNotBlank(record.getClientId())
                && !"-".equals(record.getClientId())) || aggTrade != null && aggTrade.getConidEx() != null && record != null
                && CoreUtils.isNotBlank(record.getClientId()) && !"-".equals(record.getClientId())) {
            return true;
        }

        return false;
    }

    public void openInstrumentDetails() {

        final BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity();
        String conidexchange = null;
        String exchange = null;
        String currency = null;
        if (tradeInfo != null) {
            // For a TradeRecord, the contract key is taken from getDate() and the exchange from
            // getRawQuantity().
            conidexchange = tradeInfo.getDate();
            exchange = tradeInfo.getRawQuantity();
            currency = tradeInfo.getCurrency();
        } else if (aggTrade != null) {
            conidexchange = aggTrade.getConidEx();
            exchange = aggTrade.getExchange();
            currency = aggTrade.getSecType().toString();
        }

        if (act != null) {
            if (hasInstrument()) {
                ContractDescriptor cd = new ContractDescriptor(conidexchange);
                // The exchange "OVERNIGHT" replaces the descriptor's exchange and keeps its conid.
                if ("OVERNIGHT".equals(exchange)) {
                    cd = new ContractDescriptor(cd.getConId(), exchange);
                }
                new ContractDetailsOpener().openContract(new ActivityStateHost.ProgressRunState(), act,
                        cd.getDescriptor(), currency);
                // After the contract details open, this screen closes.
                act.finish();
            } else {
                Toast.makeText(act, R.string.INSTRUMENT_DETAILS_MISSING, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isOrderUpdated() {
        return orderUpdated;
    }

    public void showRecurringInvestment() {
        BaseTradeDetailsActivity act = (BaseTradeDetailsActivity) activity();
        if (act != null) {
            final RecurringInvestmentManager irm = RecurringInvestmentManager.getInstance();
            // The lookup key is the aggregated trade's trade id or, when there is none, the
            // TradeRecord's unique key.
            irm.fetchInvestmentId(act, aggTrade != null ? aggTrade.getTradeId() : tradeInfo.getUniqueKey(), new StringCallback() {
                @Override
                public void onFailure(String msg) {
                    TradeDetailsSubscription.this.logger().err("Recurring Investment ID request failed: " + msg);
                }
                @Override
                public void onSuccess(Object result) {
                    onIdReceived((Integer) result);
                }
                private void onIdReceived(final Integer investmentId) {
                    if (investmentId != null) {
                        final BaseTradeDetailsActivity target = act;
                        target.runOnUiThread(() -> showInvestment(target, investmentId));
                    }
                }
                private void showInvestment(BaseTradeDetailsActivity target, Integer investmentId) {
                    // State is read again on the UI thread, because unbinding may have cleared
                    // both trades since the request was sent.
                    if (aggTradeOf(TradeDetailsSubscription.this) != null || tradeInfoOf(TradeDetailsSubscription.this) != null) {
                        RecurringInvestmentManager.sendRecurringInvestmentRequest(target, investmentId,
                                aggTradeOf(TradeDetailsSubscription.this) != null ? aggTradeOf(TradeDetailsSubscription.this).getAccountId()
                                : tradeInfoOf(TradeDetailsSubscription.this).getExchange());
                    }
                }
            });
        }
    }

    /**
     * These are the parameters for the explain_liquidation_trades CQE request.
     */
    public final Map buildExplainParams(Account account) {
        Map params = new HashMap<>();
        params.put("account_id", account.getId());
        params.put("exec_id", execId);
        return params;
    }

    // Field ids requested together with the trade details
    public static final IntFlags DEFAULT_FIELDS = new IntFlags(Integer.valueOf(2), Integer.valueOf(5),
            Integer.valueOf(6), Integer.valueOf(10), Integer.valueOf(4), Integer.valueOf(13), Integer.valueOf(35),
            Integer.valueOf(11), Integer.valueOf(12), Integer.valueOf(7), Integer.valueOf(20), Integer.valueOf(21),
            Integer.valueOf(22), Integer.valueOf(28), Integer.valueOf(5), Integer.valueOf(31), Integer.valueOf(23),
            Integer.valueOf(38), Integer.valueOf(14), Integer.valueOf(1), Integer.valueOf(39), Integer.valueOf(40),
            Integer.valueOf(17), Integer.valueOf(0), Integer.valueOf(44), Integer.valueOf(46), Integer.valueOf(48),
            Integer.valueOf(47), Integer.valueOf(49), Integer.valueOf(50), Integer.valueOf(24), Integer.valueOf(57),
            Integer.valueOf(58), Integer.valueOf(18), Integer.valueOf(59), Integer.valueOf(41), Integer.valueOf(64),
            Integer.valueOf(9));

    /**
     * This is static and holds its owner explicitly. A failure is only logged, so no trade is
     * posted and no order query starts.
     */
    public static class TradeDetailsCallback implements TradeCallback {

        public TradeDetailsSubscription owner;

        public TradeDetailsCallback(TradeDetailsSubscription owner) {
            this.owner = owner;
        }
        @Override
        public void onTrade(TradeRecord trd) {
            owner.onTradeDetails(trd);
        }
        @Override
        public void onFail(String error) {
            MessageUtils.logError("TradeDetailsProcessor fail: " + error);
        }
    }

    /**
     * These static accessors are the way the anonymous callbacks above read and write the
     * subscription's fields.
     */
    public static ServiceResponse cqeResultOf(TradeDetailsSubscription tradeSub) {
        return tradeSub.cqeResult;
    }

    public static TradeRecord tradeInfoOf(TradeDetailsSubscription tradeSub) {
        return tradeSub.tradeInfo;
    }

    public static AggTradeDataService.AggTrade aggTradeOf(TradeDetailsSubscription tradeSub) {
        return tradeSub.aggTrade;
    }

    public static void setCqeResult(TradeDetailsSubscription tradeSub, ServiceResponse cqeResult) {
        tradeSub.cqeResult = cqeResult;
    }
}
