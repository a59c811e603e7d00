/*
 * Fetches trade history and single-trade details over the websocket service, and turns the JSON
 * replies into AggTrade and AggTradeDetails objects that are handed to listener callbacks.
 * requestTradesDefault and requestTradesForCurrentAccount fill in the current account, the default
 * time zone and a 10,000-row limit, then call requestTrades. requestTrades builds the JSON body
 * (one selector key, field mask, yyyyMMdd dates, language) and either sends it at once or, for a
 * refresh within 5 seconds of the last one, schedules it on a one-thread scheduler. The fields
 * lastRequestTime, pendingRequest and scheduledFuture hold that throttling state; cleanup resets
 * them and removeCommand cancels a pending send with a matching id. TradesSnapshotCommand collects
 * trades across partial messages until end_of_snapshot, while TradesDetailsCommand answers after
 * one message.
 */
package ws.services;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import androidx.core.util.Pair;

import app.shared.activity.login.LanguageManager;

import com.connection.fix.FixUtils;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import control.Control;
import control.SecurityEventType;

import rentenex.TradesLoggerKt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;
import text.Logger;

import utils.ListeningLogger;

import ws.StompRequest;

public class AggTradeDataService extends BaseWebSocketService {
    public AggTradeDataService(String seed) {
        super(seed);
    }

    /**
     * Sends a body holding field_mask (the wire names of fields, in list order) and trade_id to
     * /trades/details, and returns the new request id so callers can match the listener's
     * callbacks. It returns null and sends nothing if building the JSON throws. A null fields list
     * throws NullPointerException, in the log line or in the stream.
     */
    public String requestTradeDetails(String tradeId, List<AggTradeDetailsFields> fields, TradesDetailsListener listener) {
        ListeningLogger logger = getLogger();
        // When Control.isGlobalPaused() is true, the log shows the whole field list and later the
        // request body; otherwise it shows only the field count.
        logger.log(".requestTradeDetails: tradeId=" + tradeId
                + (Control.isGlobalPaused() ? "; fields=" + fields : "; fields.size=" + fields.size()), true);
        try {
            JSONObject requestObject = new JSONObject();
            JSONArray fieldBody = new JSONArray();
            fields.stream().map(AggTradeDetailsFields::getName).forEach(fieldBody::put);
            requestObject.put("field_mask", fieldBody);
            requestObject.put("trade_id", tradeId);
            String request = requestObject.toString();
            if (Control.isGlobalPaused()) {
                logger.log(" content=" + request);
            }
            // getAccountId returns null when there is no current account, and the request is still
            // built with that null.
            DetailsRequest sendRequest = new DetailsRequest(nextRequestId(), getAccountId(), request);
            // The reply goes to TradesDetailsCommand, which parses it and calls onDetails, or
            // calls onError if parsing fails.
            sendMessage(sendRequest, new TradesDetailsCommand(logger, listener));
            return sendRequest.getRequestId();
        } catch (JSONException e) {
            logger.err(".requestTradeDetails request was not sent. JSON error: " + e.getMessage(), e);
            return null;
        }
    }

    /** The account the requests go out under (the x-account header): the current account. */
    public String getAccountId() {
        Account current = Control.getInstance().getCurrentAccount();
        return current != null ? current.getAccountId() : null;
    }

    /**
     * Builds the snapshot body for the given account, then sends it or postpones it, and returns a
     * request id. It returns null with nothing sent when the allocation type is not supported or
     * JSON building throws. If the listener joins a request that is already pending, the id
     * returned is that of the request built in this call, not the pending request's requestId.
     */
    public String requestTrades(
            Account account,
            String timeZone,
            Date fromDate,
            Date toDate,
            int limit,
            List<AggTradeDataFields> fields,
            boolean refresh,
            TradesSnapshotListener listener,
            String key
    ) {
        ListeningLogger logger = getLogger();
        logger.log(".requestTrades: account=" + account
                + "; timeZone=" + timeZone
                + "; from=" + fromDate
                + "; to=" + toDate
                + "; limit=" + limit
                + (Control.isGlobalPaused() ? "; fields=" + fields : "; fields.size=" + fields.size()), true);
        try {
            JSONObject requestObject = new JSONObject();

            String allocationId = account.getAllocationId();
            String accountId = account.getAccountId();
            AllocationDetailsHolder.AllocationType type = account.getAllocationType();
            
            // split is used only in the MODEL case. The sanitized allocation id is cut at
            // FixUtils.groupSeparator, and its first two parts become the model value.
            String[] split = CoreUtils.sanitize(allocationId).split(FixUtils.groupSeparator);
            boolean isMaster = account.isMaster();
            boolean isAll = account.isAll();
            AllocationDataHolder allocationDataHolder = Control.getInstance().getAllocationHolder();
            // singleAccountSetup is only carried into TradesSnapshotCommand, which passes it to
            // the success and failure logging calls.
            boolean singleAccountSetup = allocationDataHolder.isSingleAccount();

            // These extra account flags are read only for this diagnostic log and do not affect
            // the request.
            if (Control.isGlobalPaused()) {
                boolean hasSubAccounts = account.hasSubAccounts();
                boolean isAccount = account.isAccount();
                boolean isAllGroup = account.isAllGroup();
                Account masterAccount = AllocationDataHolder.getFirstAccount();
                logger.log("requestTrades: account=" + account + "; allocationId=" + allocationId  
                                + "; split=" + Arrays.asList(split) + "; accountId=" + accountId 
                                + "; type=" + type + "; isMaster=" + isMaster
                                + "; isAll=" + isAll + "; hasSubAccounts=" + hasSubAccounts + "; isAccount=" + isAccount 
                                + "; isAllGroup=" + isAllGroup + "; masterAccount=" + masterAccount + "; singleAccountSetup=" + singleAccountSetup);
            }

            // The allocation type picks exactly one selector key. ACCOUNT sends account. ALL and
            // GROUP send group, unless the account is both isAll and isMaster, in which case they
            // send family with the owner id, or group when that id is null. MODEL sends model, or
            // account as a fallback. Any other type is logged and returns null. A null type throws
            // NullPointerException from the switch, which this catch does not handle.
            switch (type) {
                case ACCOUNT:
                    requestObject.put("account", accountId);
                    break;
                case ALL:
                case GROUP:
                    // Example: isAll true and isMaster false takes this branch and sends
                    // group=accountId. The family key is reached only when both flags are true.
                    if (!isAll || !isMaster) {
                        requestObject.put("group", accountId);
                        break; 
                    }
                    String ownerId = allocationDataHolder.getOwnerId();
                    if (ownerId != null) {
                        requestObject.put("family", ownerId);
                        break;
                    }
                    requestObject.put("group", accountId);
                    break;
                case MODEL:
                    // Example: an allocation id with parts "A", "B" and "C" sends model "A.B". An
                    // id with no separator gives split length 1 and falls back to account.
                    if (split.length > 1) {
                        requestObject.put("model", split[0] + "." + split[1]);
                        break;
                    }
                    requestObject.put("account", accountId);
                    break;                
                default:
                    logger.err("Not supported AllocationType=" + type + " of account=" + account);
                    return null;
            }

            // The mask follows the order of the given list and is not de-duplicated.
            JSONArray fieldBody = new JSONArray();
            fields.stream().map(AggTradeDataFields::getName).forEach(fieldBody::put);
            requestObject.put("field_mask", fieldBody);
            
            // Only the language tag goes into the request. The locale is read just for the
            // diagnostic log below.
            String appLangTag = LanguageManager.getAppLanguageTag();
            Locale currentLocale = LanguageManager.getAppLocale();

            if (Control.isGlobalPaused()) {
                logger.log(" currentAppLang=" + appLangTag + "; currentLocale=" + currentLocale);
            }

            // Both dates go through the shared dateFormat, which writes only year, month and day
            // as eight digits, in the JVM default zone. The time_zone value below does not change
            // this formatting.
            requestObject.put("from", dateFormat.format(fromDate));
            requestObject.put("to", dateFormat.format(toDate));
            requestObject.put("time_zone", timeZone);
            requestObject.put("limit", limit);
            // The refresh key is added only when it is true; otherwise it is left out of the body.
            if (refresh) {            
                requestObject.put("refresh", true);
            }
            requestObject.put("lang", appLangTag);

            String request = requestObject.toString();
            if (Control.isGlobalPaused()) {
                logger.log(" content=" + request);
            }
            SnapshotRequest sendRequest = new SnapshotRequest(nextRequestId(), getAccountId(), request);
            
            // a refresh within 5 seconds of the previous one is postponed, and listeners of the same range are merged
            long localLastRequestTime = lastRequestTime;
            if (refresh && System.currentTimeMillis() - localLastRequestTime < 5000) {
                logger.log(".requestTrades: request was postponed", true);
                PendingSnapshotRequest preparePendingRequest = pendingRequest;
                Future localScheduledFuture = scheduledFuture;
                // A pending request for a different from, to or key is cancelled without
                // interrupting it and then replaced, so only the latest range stays pending.
                // matches calls equals on the pending request's key, so that key must not be null.
                if (preparePendingRequest != null && !preparePendingRequest.matches(fromDate, toDate, key)) {
                    localScheduledFuture.cancel(false);
                    preparePendingRequest = null;
                }
                if (preparePendingRequest == null) {
                    // The scheduled run sends the sendRequest captured here with refresh true,
                    // through listenerProxy so every merged listener gets the reply. Its latency
                    // start is taken when it runs. After sending, it restarts the 5-second window
                    // and clears pendingRequest.
                    preparePendingRequest = new PendingSnapshotRequest(sendRequest.getRequestId(), fromDate, toDate, key, listener) {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();                            
                            sendMessage(sendRequest, new TradesSnapshotCommand(fromDate, toDate, getLogger(), listenerProxy, true, currentTime, singleAccountSetup, key));
                            lastRequestTime = System.currentTimeMillis();
                            pendingRequest = null;
                        }
                    };
                }
                // A new schedule starts only when there is no live future: none yet, cancelled
                // just above, or already run. Otherwise the listener joins the request already
                // scheduled. addListener ignores a listener that is already present, so it gets
                // each callback once.
                if (localScheduledFuture == null || localScheduledFuture.isCancelled() || localScheduledFuture.isDone()) {
                    preparePendingRequest.addListener(listener);
                    // The delay can come out as zero or negative if time passed after the check,
                    // and the scheduler then runs the task without waiting.
                    long delay = localLastRequestTime + 5000 - System.currentTimeMillis();
                    scheduledFuture = scheduler.schedule(preparePendingRequest, delay, TimeUnit.MILLISECONDS);
                    pendingRequest = preparePendingRequest;
                } else {
                    preparePendingRequest.addListener(listener);
                }
            } else {
                // An immediate send cancels any scheduled postponed send but leaves pendingRequest
                // as it is. A later postponed refresh for the same range reuses that object with
                // its earlier listeners, because the cancelled future lets it be scheduled again.
                Future localScheduledFuture = scheduledFuture;
                if (localScheduledFuture != null) {
                    localScheduledFuture.cancel(false);
                }
                long currentTime = System.currentTimeMillis();
                sendMessage(sendRequest, new TradesSnapshotCommand(fromDate, toDate, getLogger(), listener, refresh, currentTime, singleAccountSetup, key));
                // Only refresh sends restart the 5-second window; plain requests leave
                // lastRequestTime alone.
                if (refresh) {
                    lastRequestTime = System.currentTimeMillis();
                } 
            }
            return sendRequest.getRequestId();
        } catch (JSONException e) {
            logger.err(".requestTrades request was not sent. JSON error: " + e.getMessage(), e);
            return null;
        }    
    }    

    /**
     * Passes refresh false, so this request is never postponed, and through the immediate path it
     * cancels any scheduled refresh.
     */
    public String requestTradesDefault(
            Date fromDate,
            Date toDate,
            List<AggTradeDataFields> fields,
            TradesSnapshotListener listener
    ) {
        // With no current account the key is null and requestTradesForCurrentAccount reports the
        // missing account.
        Account currentAccount = Control.getInstance().getCurrentAccount();
        return requestTradesForCurrentAccount(fromDate, toDate, fields, false, listener, currentAccount != null ? currentAccount.getKey() : null);
    }
    
    /**
     * Returns null without sending when Control is not connected or there is no current account.
     * Otherwise it sends for the current account with the JVM default time zone and at most 10,000
     * rows.
     */
    public String requestTradesForCurrentAccount(
            Date fromDate,
            Date toDate,
            List<AggTradeDataFields> fields,
            boolean refresh, 
            TradesSnapshotListener listener,
            String key
    ) {
        Control control = Control.getInstance();
        if (!control.isConnected()) {
            getLogger().warning(".requestTrades ignored - Control is not connected");
            return null;
        }
        Account currentAccount = control.getCurrentAccount();
        if (currentAccount == null) {
            getLogger().err(".requestTrades Account is null");
            return null;
        }

        // The zone id is the JVM default, for example "UTC", and it is sent as time_zone.
        ZoneId zoneID = TimeZone.getDefault().toZoneId();
        int maxNumberOfRows = 10_000;
        return requestTrades(currentAccount, zoneID.getId(), fromDate, toDate, maxNumberOfRows, fields, refresh, listener, key);
    }    


    /**
     * Resets the throttling state so the next refresh is sent at once. shutdownNow drops any
     * postponed send. A fresh one-thread scheduler replaces the old one because a shut-down
     * executor accepts no new tasks.
     */
    @Override
    public void cleanup() {  
        super.cleanup();
        lastRequestTime = 0;
        pendingRequest = null;
        scheduledFuture = null;
        scheduler.shutdownNow();
        scheduler = Executors.newScheduledThreadPool(1);   
    }    

    /**
     * After the base removal, a pending refresh whose requestId equals commandKey is dropped and
     * its scheduled send is cancelled, so none of its merged listeners get a callback.
     */
    @Override
    public void removeCommand(String commandKey) {   
        super.removeCommand(commandKey);
        PendingSnapshotRequest localPendingRequest = pendingRequest;
        Future localScheduledFuture = scheduledFuture;
        if (localPendingRequest != null && localPendingRequest.requestId.equals(commandKey) ) {
            pendingRequest = null;
            localScheduledFuture.cancel(false);
        }
    }

    @Override
    public String getRequestIdPrefix() {
        return "transactions-trades";
    } 


    /**
     * A single thread runs postponed sends one at a time. These fields are read and written both
     * from the calling thread and from that scheduler thread, which is why requestTrades and
     * removeCommand copy them into locals first.
     */
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Time in epoch milliseconds of the last refresh send; 0 means none since creation or cleanup.
     */
    public long lastRequestTime = 0;
    /**
     * Set together with scheduledFuture when a send is scheduled. It is cleared by the run itself,
     * by cleanup, or by removeCommand.
     */
    public PendingSnapshotRequest pendingRequest;
    public ScheduledFuture scheduledFuture;
    // when set, replaces the "incomplete" flag of the next processed snapshot message
    public static Boolean incompleteOverride;

    /**
     * A postponed refresh for one from, to and key, whose subclass supplies run. Listeners are
     * kept in a copy-on-write list, so they can be added from the requesting thread while
     * listenerProxy iterates on the scheduler thread without ConcurrentModificationException.
     */
    public static abstract class PendingSnapshotRequest implements Runnable {
        public final String requestId;
        public final Date fromDate;
        public final Date toDate;
        public final String key;
        public final CopyOnWriteArrayList<TradesSnapshotListener> listeners = new CopyOnWriteArrayList<>();

        public PendingSnapshotRequest(String requestId, Date fromDate, Date toDate, String key, TradesSnapshotListener listener) {
            this.requestId = requestId;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.key = key;
            addListener(listener);
        }

        /**
         * Forwards each callback to every listener in the order they were added. All of them get
         * the same arguments, including this request's id.
         */
        public final TradesSnapshotListener listenerProxy = new TradesSnapshotListener() {
            @Override
            public void onError(String requestId, Date fromDate, Date toDate, String errorMessage, boolean refresh, String key) {
                listeners.forEach( listener -> listener.onError(requestId, fromDate, toDate, errorMessage, refresh, key) ); 
            }

            @Override
            public void onSnapshot(
                    String requestId,
                    Date fromDate,
                    Date toDate,
                    List<AggTrade> data,
                    boolean hasMore,
                    boolean refresh,
                    boolean incomplete,
                    String pnlBaseCurrency,
                    Map<String, String> codeDescriptions,
                    String key
            ) {
                listeners.forEach( listener ->
                        listener.onSnapshot(requestId, fromDate, toDate, data, hasMore, refresh, incomplete, pnlBaseCurrency, codeDescriptions, key)
                );
            }
        };

        public void addListener(TradesSnapshotListener listener) {
            listeners.addIfAbsent(listener);
        }

        /**
         * Dates are compared by their millisecond values with equals. key.equals is called on this
         * request's key, so a null key here throws.
         */
        public boolean matches(Date otherFromDate, Date otherToDate, String otherKey) {
            return fromDate.equals(otherFromDate) 
                && toDate.equals(otherToDate)
                && key.equals(otherKey);
        }
    }

    /**
     * One trade row from a snapshot reply. The raw JSON is kept for toString and getJson.
     */
    public static class AggTrade {
        public final JSONObject json;

        public final String tradeId;
        public final String exchangeTradeId;
        public final String accountId;
        public final String conidEx;
        public final String orderType;
        public final String description;
        public final SecurityEventType side;
        public final SecurityEventType exerciseType;
        public final String symbol;
        public final String contractDescription;
        public final String currency;
        public final SecType secType;
        public final String putOrCall;
        public final Boolean isEventContract;
        public final Date tradeTime;
        /**
         * Unlike tradeTime, this field is not final and can be changed after construction without
         * changing tradeTime.
         */
        public long tradeTimeMillis;
        public final String exchange;
        public final double size;
        public final String formattedPrice;
        public final double price;
        public final int priceDecimalDigits;
        public final double commission;
        public final double commissionRounded;
        public final double netAmount;
        public final double netAmountRounded;
        public final double netAmountBase;
        public final double realizedPnl;
        public final double realizedPnlBase;
        public final long orderId;
        public final boolean isPendingFund;
        public final String contractClarificationType;
        public final String externalPositionHolder;
        public final boolean isTransfer;
        public final HashMap<String, String> codeDescriptions;
        public final ArrayList<Pair<String, String>> codes = new ArrayList<>(); 
        
        /**
         * account_id and trade_time are read with getString and getLong, so if either is missing a
         * JSONException aborts the row, and the snapshot command reports it as an error. The other
         * keys use opt* methods and fall back to org.json defaults: "" for strings, false for
         * booleans, NaN for doubles and 0 for ints and longs.
         */
        public AggTrade(JSONObject json, HashMap<String, String> codeDescriptions) throws JSONException {
            this.json = json;
            this.tradeId = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.trade_id));
            this.exchangeTradeId = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exchange_trade_id));
            this.accountId = json.getString(AggTradeDataFields.nameOf(AggTradeDataFields.account_id));
            this.conidEx = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.conid_ex));
            this.orderType = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.order_type));
            this.description = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.description));
            // side is looked up by label and exerciseType by name, so the two keys are matched in
            // different ways.
            this.side = SecurityEventType.fromLabel(json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.side)));
            this.exerciseType = SecurityEventType.fromName(json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exercise_type)));
            this.symbol = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.symbol));
            this.contractDescription = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.contract_description));
            this.currency = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.currency));
            this.secType = SecType.fromCode(json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.sec_type)));
            this.putOrCall = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.put_or_call));
            // optBoolean never returns null, so this Boolean is always set, and is false when the
            // key is absent.
            this.isEventContract = json.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_event_contract));
            this.tradeTime = new Date(json.getLong(AggTradeDataFields.nameOf(AggTradeDataFields.trade_time)));
            this.tradeTimeMillis = json.getLong(AggTradeDataFields.nameOf(AggTradeDataFields.trade_time));
            this.exchange = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exchange));
            this.size = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.size));
            this.formattedPrice = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.formatted_price));
            this.price = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.price));
            this.priceDecimalDigits = json.optInt(AggTradeDataFields.nameOf(AggTradeDataFields.price_decimal_digits));
            this.commission = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.commission));
            // Rounded half-up to 2 decimals through BigDecimal of the exact double. Example: 1.005
            // is stored as 1.00499..., so it becomes 1.0 rather than 1.01. A NaN commission stays
            // NaN.
            this.commissionRounded = Double.isNaN(this.commission) ? this.commission : new BigDecimal(this.commission).setScale(2, RoundingMode.HALF_UP).doubleValue();
            this.netAmount = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.net_amount));
            // Uses the same half-up rounding as commission. Example: 2.675 is stored as
            // 2.67499..., so it becomes 2.67.
            this.netAmountRounded = Double.isNaN(this.netAmount) ? this.netAmount : new BigDecimal(this.netAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
            this.netAmountBase = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.net_amount_base));
            this.realizedPnl = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.realized_pnl));
            this.realizedPnlBase = json.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.realized_pnl_base));
            this.orderId = json.optLong(AggTradeDataFields.nameOf(AggTradeDataFields.order_id));
            this.isPendingFund = json.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_pending_fund));
            this.contractClarificationType = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.contract_clarification_type));
            this.externalPositionHolder = json.optString(AggTradeDataFields.nameOf(AggTradeDataFields.external_position_holder));
            this.isTransfer = json.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_transfer));
            // The codes key is optional; when it is absent or not an array, codes stays empty.
            JSONArray codesArray = json.optJSONArray(AggTradeDataFields.nameOf(AggTradeDataFields.codes));
            if (codesArray != null) {
                for (int i = 0; i < codesArray.length(); i++) {
                    String code = codesArray.optString(i);
                    // Only codes for which isNotBlank returns true are added. Each is paired with its
                    // description, or "" when none is known. A null codeDescriptions map throws
                    // here once the codes array has entries.
                    if (CoreUtils.isNotBlank(code)) {
                        codes.add(new Pair<>(code, codeDescriptions.getOrDefault(code, "")));
                    }
                }
            }
            this.codeDescriptions = codeDescriptions;
        }

        public double getRealizedPnlBase() {
            return realizedPnlBase;
        }

        public SecType getSecType() {
            return secType;
        }
    
        public SecurityEventType getSide() {
            return side;
        }

        /**
         * A transfer always gives CANCEL. Otherwise exerciseType is used unless it is UNKNOWN, and
         * then side is used. Example: not a transfer and exercise_type not recognised, so the
         * result is side.
         */
        public SecurityEventType getEffectiveExerciseType() {
            return isTransfer 
                    ? SecurityEventType.CANCEL 
                    : exerciseType != SecurityEventType.UNKNOWN ? exerciseType : side; 
        }

        public double getSize() {
            return size;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getTradeId() {
            return tradeId;
        }

        public Date getTradeTime() {
            return tradeTime;
        }

        public long getTradeTimeMillis() {
            return tradeTimeMillis;
        }

        public String getAccountId() {
            return accountId;
        }

        public HashMap<String, String> getCodeDescriptions() {
            return codeDescriptions;
        }

        public ArrayList<Pair<String, String>> getCodes() {
            return codes;
        }

        public double getCommission() {
            return commission;
        }

        public double getCommissionRounded() {
            return commissionRounded;
        }

        public String getConidEx() {
            return conidEx;
        }

        public String getContractClarificationType() {
            return contractClarificationType;
        }

        public String getContractDescription() {
            return contractDescription;
        }

        public String getCurrency() {
            return currency;
        }

        public String getDescription() {
            return description;
        }

        public String getExchange() {
            return exchange;
        }

        public String getExchangeTradeId() {
            return exchangeTradeId;
        }

        public String getExternalPositionHolder() {
            return externalPositionHolder;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /**
         * The parts are joined with no separator: tradesAccountId, accountId, orderId, then the
         * conid from the ContractDescriptor. Example: "U1", "U1" and order 42, with getConId
         * returning 7, give "U1U1427".
         */
        public String buildKey(String tradesAccountId) {
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(tradesAccountId)
                .append(this.accountId)
                .append(this.orderId);
            if (this.conidEx != null) {
                ContractDescriptor descriptor = new ContractDescriptor(this.conidEx);
                keyBuilder.append(descriptor.getConId());
            } else {
                keyBuilder.append("-1");
            }
            return keyBuilder.toString();
        }

        public boolean isPendingFund() {
            return isPendingFund;
        }

        public JSONObject getJson() {
            return json;
        }

        public double getNetAmount() {
            return netAmount;
        }

        public double getNetAmountBase() {
            return netAmountBase;
        }

        public double getNetAmountRounded() {
            return netAmountRounded;
        }

        public long getOrderId() {
            return orderId;
        }

        public String getOrderType() {
            return orderType;
        }

        public double getPrice() {
            return price;
        }

        public int getPriceDecimalDigits() {
            return priceDecimalDigits;
        }

        public String getPutOrCall() {
            return putOrCall;
        }

        public double getRealizedPnl() {
            return realizedPnl;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    /**
     * Collects the trades of one snapshot request, which may arrive over several messages.
     * receivedLength adds up the content lengths of the parts before the last one.
     */
    public static class TradesSnapshotCommand extends AbstractCommand {
        public final ArrayList<AggTrade> trades = new ArrayList<>();
        public final TradesSnapshotListener listener;
        public final Date fromDate;
        public final Date toDate;
        public final boolean refresh;
        public final long startTime;
        public int receivedLength;
        public final boolean singleAccountSetup;
        public final String key;

        public TradesSnapshotCommand(
                Date fromDate,
                Date toDate,
                Logger logger,
                TradesSnapshotListener listener,
                boolean refresh,
                long startTime, 
                boolean singleAccountSetup, 
                String key
        ) {
            super(logger, "TradesSnapshotCommand");
            this.listener = listener;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.refresh = refresh;
            this.startTime = startTime;
            this.singleAccountSetup = singleAccountSetup;
            this.key = key;
        }

        /**
         * Parses one reply message and adds its trades to the accumulated list. It returns
         * end_of_snapshot, or true after an error.
         */
        @Override
        public boolean matchesSubscription(String requestId, String subscription, String messageBody, String contentLengthStr) {
            getLogger().log(".processMessage: requestId=" + requestId, true);
            try {
                JSONObject responseObject = new JSONObject(messageBody);
                JSONObject codeDescriptionsObject = responseObject.optJSONObject("code_descriptions");
                getLogger().log(".processMessage: codeDescriptions=" + (Control.isGlobalPaused() ? codeDescriptionsObject : (codeDescriptionsObject == null ? "null" : "nonNull")), true);                
                // codeDescriptions stays null when code_descriptions is absent. Any trade with a
                // non-blank code then throws in AggTrade, and the whole message goes to
                // handleError.
                HashMap<String, String> codeDescriptions = null;
                if (codeDescriptionsObject != null) {
                    codeDescriptions = new HashMap<>();
                    for (Iterator<String> it = codeDescriptionsObject.keys(); it.hasNext(); ) {
                        final String key = it.next();
                        codeDescriptions.put(key, codeDescriptionsObject.getString(key));
                    }
                }
                if (Control.isGlobalPaused()) {
                    getLogger().log(".processMessage codeDescriptionsMap=" + codeDescriptions);
                }
                JSONArray dataArray = responseObject.getJSONArray("trades");
                if (Control.isGlobalPaused()) {
                    getLogger().log(".processMessage trades=" + dataArray);
                }                
                int len = dataArray.length();
                // Grows the list once for the whole batch instead of once per added trade.
                trades.ensureCapacity(trades.size() + len);
                for (int i = 0; i < len; i++) {
                    JSONObject itemObject = dataArray.getJSONObject(i);
                    AggTrade item = new AggTrade(itemObject, codeDescriptions);
                    trades.add(item);
                }
                boolean hasMore = responseObject.getBoolean("has_more");
                // end_of_snapshot defaults to true, so a message without it counts as a complete
                // one-part snapshot. incomplete defaults to false.
                boolean endOfSnapshot = responseObject.optBoolean("end_of_snapshot", true);
                Boolean incomOverride = incompleteOverride;
                boolean incomplete = incomOverride == null 
                    ? responseObject.optBoolean("incomplete", false)
                    : incomOverride.booleanValue();
                // The override is cleared after every processed message, so it applies to one
                // message only.
                incompleteOverride = null;
                String baseCurrency = responseObject.optString("pnl_base_currency");
                getLogger().log(".processMessage: allTrades=" + trades.size() + "; incomingTrades=" + len + "; has_more=" + hasMore + "; incomplete=" + incomplete + "; end_of_snapshot=" + endOfSnapshot, true);
                if (endOfSnapshot) {
                    // The listener receives the command's own trades list and its own from, to,
                    // refresh and key, not values read from the reply.
                    listener.onSnapshot(requestId, fromDate, toDate, trades, hasMore, this.refresh, incomplete, baseCurrency, codeDescriptions, key);                    
                    // Whole days by integer division; a 36-hour range gives 1.
                    int days = (int) ((toDate.getTime() - fromDate.getTime()) / 1000 / 60 / 60 / 24);
                    long successLatency = System.currentTimeMillis() - startTime;
                    // For a one-part snapshot the header string is logged as received. For
                    // multiple parts, earlier parts 1,000 and 500 give receivedLength 1,500, and a
                    // last part of 200 gives "1700".
                    String fullContentLength = receivedLength != 0 ? String.valueOf(receivedLength + parseContentLength(contentLengthStr)) : contentLengthStr; 
                    TradesLoggerKt.logRequestSucceeded(days, singleAccountSetup, successLatency, trades.size(), fullContentLength, hasMore);                    
                } else {
                    receivedLength += parseContentLength(contentLengthStr);
                }
                return endOfSnapshot;
            } catch (Exception e) {
                if (Control.isGlobalPaused()) {
                    getLogger().log(".processMessage: messageBody=" + messageBody);
                }
                getLogger().err(".processMessage error: " + e, e);
                handleError(requestId, subscription, e.getMessage());
                return true;
            }
        }

        /**
         * Reports the failure to the listener with the command's own range, refresh flag and key.
         * It then logs the sanitized message with the latency since startTime.
         */
        @Override
        public void handleError(String requestId, String subscription, String message) {    
            getLogger().warning(".processError: requestId=" + requestId + "; errorMessage=" + message);
            listener.onError(requestId, this.fromDate, this.toDate, message, this.refresh, key);
            long failureLatency = System.currentTimeMillis() - startTime;
            TradesLoggerKt.logRequestFailed(CoreUtils.sanitize(message), this.singleAccountSetup, failureLatency);
        }

        /**
         * A missing or non-numeric header, including null, makes Integer.parseInt throw
         * NumberFormatException, which is logged and counted as 0.
         */
        public final int parseContentLength(String contentLengthStr) {
            try {
                return Integer.parseInt(contentLengthStr);
            } catch (NumberFormatException numberFormatException) {
                getLogger().err("contentLength field in the incoming header can not be parsed to integer. Fallback to 0.", numberFormatException);
                return 0;
            } 
        }
    }

    /**
     * Callers receive either one onSnapshot or one onError for each completed request handled by
     * TradesSnapshotCommand.
     */
    public interface TradesSnapshotListener {
        void onError(
                String requestId,
                Date fromDate,
                Date toDate,
                String errorMessage,
                boolean refresh,
                String key
        );

        void onSnapshot(
                String requestId,
                Date fromDate,
                Date toDate,
                List<AggTrade> data,
                boolean hasMore,
                boolean refresh,
                boolean incomplete,
                String pnlBaseCurrency,
                Map<String, String> codeDescriptions,
                String key
        );
    }

    /**
     * Sends its content to the /trades/snapshot destination under the given account id.
     */
    public static class SnapshotRequest extends StompRequest.SendRequest {
        public SnapshotRequest(String requestId, String accountId, String content) {
            super(requestId, accountId, "/trades/snapshot", null, content);
        }
    }

    /**
     * Details of one trade. Every key is optional, so the constructor does not throw for missing
     * keys; it falls back to "", false or NaN.
     */
    public static class AggTradeDetails {
        public final JSONObject json;
        public final String fullDescription;
        public final String exchangeOrderId;
        public final String ccpOrderId;
        public final boolean isLiquidationTrade;
        public final boolean isRecurringInvestment;
        public final boolean isZeroCommission;
        public final boolean hasExitStrategy;
        public final boolean canClosePosition;
        public final double position;
        public final boolean allowDuplicateOpposite;
        public final boolean allowTaxOptimizer;
        public final String submitter;

        public AggTradeDetails(JSONObject json) {
            this.json = json;
            this.fullDescription = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.full_description));
            this.exchangeOrderId = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.exchange_order_id));
            this.ccpOrderId = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.ccp_order_id));
            this.isLiquidationTrade = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.is_liquidation_trade));
            this.isRecurringInvestment = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.is_recurring_investment));
            this.isZeroCommission = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.is_zero_commission));
            this.hasExitStrategy = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.has_exit_strategy));
            this.canClosePosition = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.can_close_position));
            this.position = json.optDouble(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.position));
            this.allowDuplicateOpposite = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.allow_duplicate_opposite));
            this.allowTaxOptimizer = json.optBoolean(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.allow_tax_optimizer));
            this.submitter = json.optString(AggTradeDetailsFields.nameOf(AggTradeDetailsFields.submitter));
        }

        public boolean isAllowDuplicateOpposite() {
            return allowDuplicateOpposite;
        }

        public boolean isAllowTaxOptimizer() {
            return allowTaxOptimizer;
        }

        public boolean canClosePosition() {
            return canClosePosition;
        }

        public String getCcpOrderId() {
            return ccpOrderId;
        }

        public String getExchangeOrderId() {
            return exchangeOrderId;
        }

        public String getFullDescription() {
            return fullDescription;
        }

        public boolean hasExitStrategy() {
            return hasExitStrategy;
        }

        public boolean isLiquidationTrade() {
            return isLiquidationTrade;
        }

        public boolean isRecurringInvestment() {
            return isRecurringInvestment;
        }

        public boolean isZeroCommission() {
            return isZeroCommission;
        }

        public double getPosition() {
            return position;
        }

        public String getSubmitter() {
            return submitter;
        }
        
        @Override
        public String toString() {
            return json.toString();
        }
    }

    /**
     * Handles one reply and returns true in both the success and the error case.
     */
    public static class TradesDetailsCommand extends AbstractCommand {
        public final TradesDetailsListener listener;

        public TradesDetailsCommand(Logger logger, TradesDetailsListener listener) {
            super(logger, "TradesDetailsCommand");
            this.listener = listener;
        }

        @Override
        public boolean matchesSubscription(String requestId, String subscription, String messageBody, String contentLengthStr) {
            getLogger().log(".processMessage requestId=" + requestId, true);
            if (Control.isGlobalPaused()) {
                getLogger().log(" messageBody=" + messageBody);    
            }            
            // An exception thrown by onDetails is caught here too, so the listener may then also
            // get onError.
            try {
                JSONObject object = new JSONObject(messageBody);
                AggTradeDetails details = new AggTradeDetails(object);
                getLogger().log(".processMessage success", true);
                listener.onDetails(requestId, details);
                return true;
            } catch (Exception e) {
                getLogger().err(".processMessage error: " + e, e);
                handleError(requestId, subscription, e.getMessage());
                return true;
            }
        }

        @Override
        public void handleError(String requestId, String subscription, String errorMessage) {
            getLogger().warning(".processError requestId=" + requestId + "; errorMessage=" + errorMessage);
            listener.onError(requestId, errorMessage);

        }
    }

    public interface TradesDetailsListener {
        void onDetails(String requestId, AggTradeDetails details);
        void onError(String requestId, String errorMessage);
    }

    /**
     * Sends its content to the /trades/details destination under the given account id.
     */
    public static class DetailsRequest extends StompRequest.SendRequest {
        public DetailsRequest(String requestId, String accountId, String content) {
            super(requestId, accountId, "/trades/details", null, content);
        }
    }

    /**
     * Each constant's wire name equals its own name, and getName and nameOf return the same
     * string. allFields lists the constants in declaration order, as a fixed-size list.
     */
    public static enum AggTradeDataFields{
        trade_id("trade_id"),
        exchange_trade_id("exchange_trade_id"),
        account_id("account_id"),
        conid_ex("conid_ex"),
        order_type("order_type"),
        description("description"),
        side("side"),
        exercise_type("exercise_type"),
        symbol("symbol"),
        contract_description("contract_description"),
        currency("currency"),
        sec_type("sec_type"),
        put_or_call("put_or_call"),
        is_event_contract("is_event_contract"),
        trade_time("trade_time"),
        exchange("exchange"),
        size("size"),
        formatted_price("formatted_price"),
        price("price"),
        price_decimal_digits("price_decimal_digits"),
        commission("commission"),
        net_amount("net_amount"),
        net_amount_base("net_amount_base"),
        realized_pnl("realized_pnl"),
        realized_pnl_base("realized_pnl_base"),
        order_id("order_id"),
        is_pending_fund("is_pending_fund"),
        contract_clarification_type("contract_clarification_type"),
        external_position_holder("external_position_holder"),
        is_transfer("is_transfer"),
        codes("codes");

        public static String nameOf(AggTradeDataFields f) {
            return f.m_name;
        }

        public static List<AggTradeDataFields> allFields() {
            return Arrays.asList(AggTradeDataFields.values());
        }

        AggTradeDataFields(String name) {
            m_name = name;
        }

        private final String m_name;

        public String getName() {
            return this.m_name;
        }
    }

    /**
     * Each constant's wire name equals its own name. These names make up the field_mask of a
     * details request and are the keys AggTradeDetails reads.
     */
    public static enum AggTradeDetailsFields {
        full_description("full_description"),
        exchange_order_id("exchange_order_id"),
        ccp_order_id("ccp_order_id"),
        is_liquidation_trade("is_liquidation_trade"),
        is_recurring_investment("is_recurring_investment"),
        is_zero_commission("is_zero_commission"),
        has_exit_strategy("has_exit_strategy"),
        can_close_position("can_close_position"),
        position("position"),
        allow_duplicate_opposite("allow_duplicate_opposite"),
        allow_tax_optimizer("allow_tax_optimizer"),
        submitter("submitter");

        public static String nameOf(AggTradeDetailsFields f) {
            return f.m_name;
        }

        public static List<AggTradeDetailsFields> allFields() {
            return Arrays.asList(AggTradeDetailsFields.values());
        }

        AggTradeDetailsFields(String name) {
            m_name = name;
        }

        private final String m_name;

        public String getName() {
            return this.m_name;
        }
    }

    /**
     * Shared by all requests. SimpleDateFormat takes the JVM default time zone when it is created,
     * and that zone decides which calendar day each Date is written as.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
}
