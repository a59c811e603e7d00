/*
 * Runs one order-entry ticket. It requests order rules and turns them into a display model. It
 * feeds the contract's live record or a timed snapshot to a view holder, and keeps buying power,
 * funds on hold and risk messages for the selected account. subscribe (through startSubscription)
 * sets all of this up, unsubscribeNow tears it down, and resubscribe runs both in turn on the UI
 * thread. Results reach the screen only through the OrderEntryCallbacks in callbacks, so that
 * field must be set before any subscribe, bind or listener reply. The shared fields
 * subscriptionKey, selectedAccount, listenerRegistered and rulesReloadPending decide when rules
 * are reloaded and when the funds listener is moved.
 */
package app.shared.activity.orders;

import telemetry.OrderAction;
import account.Account;
import app.contract2.SecType;
import account.AccountAllocationListener;
import account.AccountAnnotateData;
import account.AllocationDataHolder;
import account.AllocationMethods;

import android.app.Activity;
import android.widget.Toast;

import app.alerts.AlertsUtility;
import app.config.AppServices;
import app.flags.IntFlags;
import app.net.CqeManager;
import app.net.ServiceResponse;

import control.AllowedFeatures;
import control.Control;
import messages.InvalidDataException;
import control.ContractKey;
import control.ControlProvider;
import control.OrderEntryTelemetryManager;
import control.Record;

import impact.state.OrderPreviewRequest;
import impact.state.PreviewCallback;
import impact.state.PreviewCallbackAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import orders.AccountRelatedData;
import orders.AccountRelatedDataListener;
import orders.AccountRelatedDataManager;
import orders.AccountRelatedDataProcessor;
import orders.MessageListener;
import orders.Order;
import orders.OrderError;
import orders.OrderFailResponse;
import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscription;
import orders.OrderTypeToken;
import orders.OrdersListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.records.RecordHolder;

import res.StringIds2;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import shared.app.BaseTwsPlatform;
import shared.app.DefaultTradeAccountManager;
import shared.app.UiExecutor;
import sab.gt.shared.orders.OrderStatus;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;


import text.CoreUtils;

import utils.BackPressAction;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.StringCallback;

/**
 * Contract record, side, order id and the rule requests come from the inherited base through
 * getRecord, getChar, getOrderId and the requestRules methods. The presenter methods near the end
 * only forward host calls onto the logic above them.
 */
public class OrderSubscriptionLogic2 extends BaseOrderSubscriptionLogic {
    /**
     * The subscription taken from the builder. It builds the refresh and progress tasks, holds the
     * message state shown on errors, and is registered with the activity tracker.
     */
    public final OrderSubscriptionLogic controller;
    public OrderEntryCallbacks callbacks;
    public RecordHolder order2;
    public RecordHolder snapshot2;
    public ActivityStateHost.ActivityTask refreshTask;
    public AlertsUtility.MtaAlertInitializer alertTask;
    public ActivityStateHost.ActivityTask reloadTask;
    public String orderOrigin;
    public ActivityStateHost.ProgressTask progressTask;
    public final String recordKey;
    public final OrderTypeToken orderType;
    /**
     * unsubscribeNow keeps edits when (requested && enabled) || forced. For example, enabled true
     * and requested false with forced false drops them. Requested and forced are reset after each
     * unsubscribe, but enabled stays.
     */
    public boolean keepChangesEnabled;
    public boolean keepChangesRequested;
    public boolean keepChangesForced;
    /**
     * The allocation wait started by subscribe. It is cancelled before a new one replaces it and
     * on unsubscribe, so no stale wait fires a rules request.
     */
    public AccountAllocationListener pendingRulesRequest;
    /**
     * Origins for which chooseAccount keeps the current account, as it does for modify and copy,
     * instead of switching to the default trade account.
     */
    public static final List OPTION_ROLL_SOURCES = Arrays.asList(new String[]{"MobileOptionRoll"});
    public ServiceResponse orderDisclaimer;
    /**
     * Set through setActionPending, which also re-checks the buttons on the UI thread.
     */
    public final AtomicBoolean actionPending = new AtomicBoolean(false);
    /**
     * Guards scheduleSnapshotRefresh so at most one stale-snapshot timer runs. The timer clears it
     * when it fires, and onDestroy clears it too.
     */
    public final AtomicBoolean snapshotTimerScheduled = new AtomicBoolean(false);
    public Timer snapshotTimer;
    /**
     * Allows one OCA validation preview at a time. onOcaValidationResult clears it on every reply
     * path.
     */
    public final AtomicBoolean ocaValidationInProgress = new AtomicBoolean(false);
    /**
     * Marks that the rules must be fetched again. It is set by a selection or order-id change and
     * by runPresetLoader, and reloadRulesIfNeeded clears it just before its request.
     */
    public boolean rulesReloadPending;
    /**
     * Reply handler for cancel(). A non-empty message in the reply is shown as the message state,
     * and an empty one clears the state with no progress task.
     */
    public final OrdersListener cancelListener = new OrdersListener() {
        @Override
        public void onResponse(OrderError error) {
            String message = error.getMessage();
            String logLine = "requestCancelOrder OK: " + message + ", failureList=" + error.getFailureList();
            if (MessageUtils.isExtLogEnabled()) {
                MessageUtils.logDebug(logLine);
            }
            if (CoreUtils.isNotEmpty(message)) {
                controller.setMessageState(message);
            } else {
                controller.clearStateAndNotify(null);
            }
        }

        @Override
        public void onError(String message) {
            MessageUtils.logError("Order cancel failed: " + message);
            controller.setMessageState(message);
        }
    };

    /**
     * Receives snapshot records requested by requestSnapshot. It forwards each record to snapshot2
     * and reports snapshot2's flags as its connection.
     */
    public class RecordListener implements ControlProvider {
        public boolean refreshPending;

        public RecordListener() {
        }

        @Override
        public IntFlags getConnection() {
            // Before a snapshot holder is set, the connection reads as empty flags.
            return snapshot2 == null ? IntFlags.EMPTY : snapshot2.getFlags();
        }

        public void markRefreshPending() {
            this.refreshPending = true;
        }

        @Override
        public void onRecord(Record record) {
            // A record that carries a snapshot time starts the timer that re-enables the snapshot
            // button once that snapshot goes stale.
            if (record.getSnapshotTime() != 0L) {
                scheduleSnapshotRefresh();
            }
            // The flag is set by requestSnapshot. Only the first record after a request refreshes
            // the button, and later records skip it.
            if (this.refreshPending) {
                this.refreshPending = false;
                updateSnapshotButtonLater();
            }
            if (snapshot2 != null) {
                snapshot2.onRecord(record);
            }
        }

    }

    /**
     * The one listener handed to every snapshot request, so its pending flag spans requests.
     */
    public RecordListener recordListener = new RecordListener();
    /**
     * Last non-empty risk messages, cached so bindRecords can replay them onto a newly bound view.
     */
    public String primaryMessage = null;
    public String secondaryMessage = null;
    /**
     * Subscription key of the last rules response that had one. The funds listener is only added
     * once this is non-null.
     */
    public String subscriptionKey = null;
    /**
     * True once registerFundsListener ran for a real account, even if no key allowed the add yet.
     * removeFundsListener acts only while it is set.
     */
    public boolean listenerRegistered = false;
    /**
     * Funds replies are applied only when they name no account or name the selected account's
     * code. Replies for any other account are dropped.
     */
    public final AccountRelatedDataProcessor fundsListener = new AccountRelatedDataProcessor() {
        @Override
        public void onData(AccountRelatedData accountData) {
            if (accountData.getRequestedAccount() == null
                    || (null != selectedAccount && CoreUtils.stringsEqual(selectedAccount.getAccountCode(), accountData.getRequestedAccount()))) {
                final String availableCashText;
                final String balanceText;
                final String availableFundsText;
                // Each field overwrites the row only when non-empty, so a partial update keeps the
                // earlier values of the other fields. A missing map leaves all three untouched.
                Map data = accountData.getAccountRelatedDataMap();
                if (data != null) {
                    balanceText = (String) data.get("BuyingPower");
                    availableFundsText = (String) data.get("AvailableFunds");
                    availableCashText = (String) data.get("DepositOnCreditHold");
                } else {
                    availableCashText = null;
                    balanceText = null;
                    availableFundsText = null;
                }
                final Boolean isCash = accountData.isCashAccount();
                if (isCash != null) {
                    fundsState.setAltMode(isCash);
                }
                if (CoreUtils.isNotEmpty(balanceText)) {
                    fundsState.setNormalValue(balanceText);
                }
                if (CoreUtils.isNotEmpty(availableFundsText)) {
                    fundsState.setAltValue(availableFundsText);
                }
                final AccountAnnotateData related = accountData.getAnnotateData();
                if (related != null) {
                    fundsOnHoldDetail = related;
                }
                if (CoreUtils.isNotEmpty(availableCashText)) {
                    fundsOnHoldText = availableCashText;
                }
                final String availableCashBalance = accountData.getAvailableCashBalance();
                if (CoreUtils.isNotEmpty(availableCashBalance)) {
                    fundsState.setDetail(availableCashBalance);
                }
                final Boolean availableCashIsEstimated = accountData.isAvailableCashEstimated();
                if (availableCashIsEstimated != null) {
                    fundsState.setEnabled(availableCashIsEstimated);
                }
                // Both views are pushed on every accepted reply, even one that changed nothing.
                callbacks.setFundsOnHold(fundsOnHoldText, fundsOnHoldDetail);
                callbacks.setBuyingPowerAvailableFunds(fundsState);
            }
        }

        @Override
        public void onFailure(final String errorMessage) {
            // A failure blanks every funds value and the on-hold detail, then pushes the empty row
            // to the view.
            fundsState.setNormalValue("");
            fundsState.setAltValue("");
            fundsState.setAltMode(false);
            fundsState.setEnabled(null);
            fundsState.setDetail(null);
            fundsOnHoldText = "";
            fundsOnHoldDetail = null;
            callbacks.setBuyingPowerAvailableFunds(fundsState);
            callbacks.setFundsOnHold(fundsOnHoldText, fundsOnHoldDetail);
        }
    };
    /**
     * Subscribes fundsListener to the three fields it reads. This same instance is added and
     * removed, so removal finds what was added.
     */
    public final AccountRelatedDataListener fundsSubscriptionListener = new AccountRelatedDataListener(
            new HashSet<String>(
                    Arrays.asList(
                            new String[]{
                                    "BuyingPower",
                                    "AvailableFunds",
                                    "DepositOnCreditHold"
                            }
                    )
            ),
            fundsListener
    );
    /**
     * One row object, changed in place and passed to the view again after each change.
     */
    public final OrderSummaryRow fundsState = new OrderSummaryRow(false);
    public String fundsOnHoldText = "";
    public AccountAnnotateData fundsOnHoldDetail = null;

    public PriceCapPreset priceCapPreset;
    public boolean resubscribing;
    public Account selectedAccount;

    /**
     * The reload task exists only when the feature is on at construction. startSubscription falls
     * back to subscribe when it is null.
     */
    public OrderSubscriptionLogic2(OrderBuilder builder, OrderEntryCallbacks entryCallbacks) {
        super(builder);
        controller = builder.getSubscription();
        callbacks = entryCallbacks;
        refreshTask = controller.new RefreshTask();
        alertTask = new AlertsUtility.MtaAlertInitializer(controller);
        orderOrigin = builder.getOrderOrigin();
        if (Control.getInstance().getFeatures().isReloadTaskEnabled()) {
            reloadTask = new ReloadTask(this, controller);
        }

        progressTask = controller.new ProgressTask();
        recordKey = builder.getRecordKey();
        orderType = builder.getOrderType();
        AppServices.getActivityTracker().register(controller);
    }

    public boolean isOrderEntry() {
        return true;
    }

    @Override
    public void onOrderUpdated(Order order, OrderRulesResponse rules) {
        super.onOrderUpdated(order, rules);
        OrderEntryTelemetryManager.instance.orderChanged(order);
    }

    /**
     * INITIAL_LIMIT only for a LIMIT order whose amount is set, meaning not null, zero or max. A
     * LIMIT order with amount 0 gets INITIAL.
     */
    public final OrderRulesType getInitialRulesType() {
        return !MessageUtils.isNullOrZeroOrMax(getAmount()) && OrderTypeToken.LIMIT.equals(orderType)
                ? OrderRulesType.INITIAL_LIMIT : OrderRulesType.INITIAL;
    }

    public RecordHolder getOrderRecordHolder() {
        return order2;
    }

    public void setOrderRecordHolder(RecordHolder holder) {
        order2 = holder;
    }

    public RecordHolder getSnapshotRecordHolder() {
        return snapshot2;
    }

    public void setSnapshotRecordHolder(RecordHolder holder) {
        snapshot2 = holder;
    }

    @Override
    public void onRulesReset() {
        // The button check is posted to the activity and skipped when no activity is attached.
        controller.runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (controller.activity() != null) {
                    callbacks.checkButtons();
                }
            }
        });
        // Clearing the key and the listener means the next rules response with a key registers
        // funds again.
        subscriptionKey = null;
        removeFundsListener();
    }

    @Override
    public void onSubscriptionEvent(OrderRequestController.SelectionState state) {
        // A changed selection marks a reload only while the order is not done or cancelled, and a
        // finished order drops any pending reload.
        final boolean orderDone = isOrderFinished();
        if ((state != null) && (state.hasChange() && !orderDone)) {
            rulesReloadPending = true;
        } else if (orderDone) {
            rulesReloadPending = false;
        }
        // While the user is editing, the reload waits, and the pending flag keeps the request for
        // a later call.
        if (!callbacks.isUserEditing()) {
            reloadRulesIfNeeded(false);
        }
    }

    /**
     * The order's status is requested (the controllers' requestOrderUpdate: order id, parent id).
     */
    public void requestOrderUpdate(Long orderId, Long parentId, boolean refresh) {
        // Another order id means the held rules belong to a different order, so a reload is
        // marked.
        if (!CoreUtils.objectsEqual(getOrderId(), orderId)) {
            rulesReloadPending = true;
        }
        // With no order yet, a distinct parent id is subscribed in place of the order id.
        if (getOrderId() == null && parentId != null && !CoreUtils.objectsEqual(parentId, orderId)) {
            MessageUtils.logWithFlag("Status Subscription is starting with Parent ID=" + parentId + " instead of Order ID=" + orderId, true);
            orderId = parentId;
        }
        startSubscription(orderId, refresh);
    }

    public OrderRulesResponse getRulesResponse() {
        return getCurrentOrderRules();
    }

    public List getAccounts(OrderRulesResponse response) {
        return getAllocationAccounts(response);
    }

    public void restoreOrderDisplay() {
        setOrderDisplay(getDisplayFactory().create(getRulesResponse()));
    }

    /**
     * Picks the account, then rebuilds the preset display from the current rules. An enabled
     * allocation selection supplies the account first. If that yields none, chooseAccount weighs
     * the app's default, the default trade account and the allowed group. The allocation method
     * and percentage are then set on the display.
     */
    public final void processOrderRules() {
        Account account = Control.getInstance().getDefaultAccount();
        OrderRulesResponse response = getRulesResponse();
        Account defaultAccount = null;
        // The optional manager maps to its resolved default account and then to that account's
        // Account. An empty result leaves defaultTradeAccount null.
        BackPressAction maybeAccount = DefaultTradeAccountManager.getDefaultAccount()
                .map(new Function<DefaultTradeAccountManager, DefaultTradeAccountManager.DefaultAccount>() {
                    @Override
                    public DefaultTradeAccountManager.DefaultAccount apply(DefaultTradeAccountManager manager) {
                        return getDefaultAccount(response, manager);
                    }

                })
                .map(new Function<DefaultTradeAccountManager.DefaultAccount, Account>() {

                    @Override
                    public Account apply(DefaultTradeAccountManager.DefaultAccount defaultTradeAccount) {
                        return defaultTradeAccount.getAccount();
                    }

                });
        Account defaultTradeAccount = (Account) maybeAccount.orElse(null);

        List allocationGroup = getAccounts(response);

        AllocationMethods method = null;
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        // There is no selection when the holder is missing or disabled.
        AllocationSelection allocationSelection = allocationHolder != null && allocationHolder.isEnabled() ? AllocationSelection.of(allocationHolder) : null;
        if (null != allocationSelection) {
            defaultAccount = AllocationDataHolder.findAccount(allocationSelection.getAccountCode());
        }
        // Account.isNone decides whether the allocation result is replaced by chooseAccount's
        // pick.
        if (Account.isNone(defaultAccount)) {
            defaultAccount = chooseAccount(allocationGroup, account, defaultTradeAccount, isModify(), isCopy(), getOrderSource());
        }
        // A logged note only; the chosen account is used either way.
        if (!CoreUtils.objectsEqual(account, defaultAccount)) {
            MessageUtils.logWithFlag(String.format(
                    "OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s",
                    account, allocationGroup, defaultAccount), true);
        }
        resetOrderDisplay();

        OrderDisplayModel.PresetOrderDisplay display = new OrderDisplayModel.PresetOrderDisplay(response, orderParams, getChar(), isModify(), defaultAccount, orderOrigin);
        if (null != allocationSelection) {
            final String method2 = allocationSelection.getMethod();

            if (CoreUtils.isNotEmpty(method2)) {
                // The method is looked up by the first character of its key. An empty key sets no
                // method.
                method = AllocationMethods.findByKey(method2.charAt(0));
            }
            if (null != method) {
                display.setAllocationMethod(method);
            }
            final Double percentage = allocationSelection.getPercentage();
            // A null, zero or max percentage leaves the display's own value.
            if (!MessageUtils.isNullOrZeroOrMax(percentage)) {
                display.setPercentValue(percentage);
            }
        }
        setOrderDisplay(display);
    }

    /**
     * Reads the allocation data of the response with a fixed numeric selector. A null response
     * passes null data.
     */
    public static List getAllocationAccounts(OrderRulesResponse response) {
        return AllocationDataHolder.getAccounts(209L, response != null ? response.getAllocationData() : null);
    }

    /**
     * Same lookup as getAllocationAccounts with a different selector.
     */
    public static List getTradingAccounts(OrderRulesResponse response) {
        return AllocationDataHolder.getAccounts(2L, response != null ? response.getAllocationData() : null);
    }

    public static List getPrimaryAllocations(OrderRulesResponse response) {
        return getAllocationAccounts(response);
    }

    public static List getSecondaryAllocations(OrderRulesResponse response) {
        return getTradingAccounts(response);
    }

    public static Account chooseDefaultAccount(final List accounts, final Account current, final Account defaultTradeAccount, final boolean modify, final boolean copy, final String source) {
        return chooseAccount(accounts, current, defaultTradeAccount, modify, copy, source);
    }

    /** The rules reach the ticket (as OrderEditController.onRulesReceived hands them to its host). */
    @Override
    public void onRulesReceived(OrderRulesResponse rules, char side) {
        callbacks.processOrderRules(rules, side);
    }

    /**
     * A display adapter takes the new rules in place. Any other display, or none, is rebuilt from
     * scratch by processOrderRules.
     */
    @Override
    public void onOrderRulesUpdated(OrderRulesResponse response) {
        OrderDisplayModel display = getOrderDisplay();
        if (display instanceof OrderDisplayModel.OrderDisplayAdapter) {
            ((OrderDisplayModel.OrderDisplayAdapter) display).setRules(response);
        } else {
            processOrderRules();
        }

        final String key = response.getSubscriptionKey();
        if (CoreUtils.isNotEmpty(key)) {
            // Only a new, different key moves the funds listener. Repeated responses with the same
            // key leave it as it is.
            if (CoreUtils.isEmpty(subscriptionKey) || !CoreUtils.stringsEqual(subscriptionKey, key)) {
                subscriptionKey = key;
                removeFundsListener();
                registerFundsListener();
            }
        }
        final OrderRules rules = response.getRules();
        // Telemetry counts the rules as valid only if they exist, are not blocked, and list no
        // invalid fields.
        if (rules != null && !MessageUtils.boolOrDefault(rules.getBlockFlag(), false)) {
            if (MessageUtils.isEmptyCollection(rules.getInvalidFields())) {
                OrderEntryTelemetryManager.instance.rulesValid();
            }
        }
    }

    /**
     * Example: for a new order with a default trade account D, D is returned even if it is outside
     * the list. For a modify whose current account A is not in the list, the stored allocation
     * account is returned if listed, else Account.NONE.
     */
    public static Account chooseAccount(final List accounts, final Account current, final Account defaultTradeAccount, final boolean modify, final boolean copy, final String source) {
        Account result = current;
        // A missing current account starts from the stored allocation account or NONE.
        if (result == null) {
            result = getStoredOrFallbackAccount(accounts);
        }

        // option roll orders and modify/copy keep the current account instead of the default trade account
        if ((modify || copy) ||
                (CoreUtils.isNotEmpty(source) && OPTION_ROLL_SOURCES.contains(source))) {
            result = (accounts.contains(result)) ?
                    result :
                    getStoredOrFallbackAccount(accounts);
        } else {
            result = defaultTradeAccount != null ? defaultTradeAccount : accounts.contains(result) ? result : getStoredOrFallbackAccount(accounts);
        }

        return result;
    }

    public static DefaultTradeAccountManager.DefaultAccount getDefaultAccount(OrderRulesResponse response, DefaultTradeAccountManager manager) {
        return manager.resolveAccount(BackPressAction.of(response));
    }

    /**
     * Returns the stored allocation account only when it is in the given list. Otherwise, or
     * without settings, the result is Account.NONE, never null.
     */
    public static Account getStoredOrFallbackAccount(List accounts) {
        final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            final Account shadowGroup = AllocationDataHolder.findAccount(settings.getAllocationAccount());
            if (shadowGroup != null && accounts.contains(shadowGroup)) {
                return shadowGroup;
            }
        }

        return Account.NONE;
    }

    /**
     * Posts the button update to the UI thread. Nothing is posted while no callbacks are set.
     */
    public final void updateSnapshotButtonLater() {
        if (callbacks != null) {
            BaseUIUtil.runOnUi(() -> updateSnapshotButton()
            );
        }
    }

    /**
     * The preset's JSON goes under FLDS in a rules request, and save picks the rule type that also
     * stores it. A JSON error is logged and shown as a generic toast.
     */
    public void changePriceCap(OrderFieldPair preset, boolean save) {
        try {
            JSONObject object = new JSONObject();
            object.put("FLDS", PriceCapSetPresetRequest.toJson(preset));
            requestRulesWithPresets(getRecord(), getChar(), save ? OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE : OrderRulesType.PRICE_CAP_CHANGE, object, null);
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppServices.getApplication().getContext(), StringIds2.generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onAccountsListChanged() {
        callbacks.onAccountsListChanged();
    }

    public void onLimitTouched(OrderEntryTelemetryManager.TouchedBy by) {
        OrderEntryTelemetryManager.instance.inputTouched(OrderEntryTelemetryManager.InputId.Limit, by);
    }

    public void reportEntryOpened() {
        OrderEntryTelemetryManager.instance.entryOpened();
    }

    public void reportEntryClosed() {
        OrderEntryTelemetryManager.instance.entryClosed();
    }

    public void onSizeTouched(OrderEntryTelemetryManager.TouchedBy by) {
        OrderEntryTelemetryManager.instance.inputTouched(OrderEntryTelemetryManager.InputId.Size, by);
    }

    public OrdersListener getCancelListener() {
        return cancelListener;
    }

    public OrderSummaryRow getFundsState() {
        return fundsState;
    }

    /**
     * Done or cancelled counts only while the status subscription is active. An inactive
     * subscription never reads as finished.
     */
    public final boolean isOrderFinished() {
        OrderSubscription subscription = getSubscriptionRules();
        return subscription != null && subscription.isActive() && OrderStatus.doneOrCancelled(subscription.getStatus());
    }

    public final void subscribe() {
        // Rules are requested only when none are held, so resubscribing with rules in hand reuses
        // them.
        if (getRulesResponse() == null) {
            if (!Control.getInstance().getFeatures().isWaitingForAccounts()) {
                requestRulesDefault(getRecord(), getChar(), getInitialRulesType());
            } else {
                cancelPendingRulesRequest();
                // The started flag lets at most one rules request come from this wait, however
                // often allocation reports ready.
                pendingRulesRequest = new AccountAllocationListener("OrderSubscriptionLogic-OrdRules") {
                    public final AtomicBoolean started = new AtomicBoolean();

                    @Override
                    public void onAllocationReady() {
                        if (!started.getAndSet(true)) {
                            requestRulesDefault(getRecord(), getChar(), getInitialRulesType());
                        }
                    }
                };
                pendingRulesRequest.start();
            }
        }
        subscribeMarketData();
        // The display is unlocked unless it shows a status that counts as done. A display with no
        // status is unlocked.
        if (getOrderDisplay() != null && (!getOrderDisplay().hasStatus() || !OrderStatus.orderDone((String) getOrderDisplay().getStatus()))) {
            getDisplayFactory().setLocked(false);
        }
        // The account is captured before the risk request and the funds registration, since both
        // read selectedAccount.
        selectedAccount = callbacks.getSelectedAccount();
        requestRiskMessages(selectedAccount);
        registerFundsListener();
        FeaturesHelper.getInstance().whenReady(new FeaturesHelper.Listener() {
            @Override
            public void onReady() {
                callbacks.updateFractionsAd();
            }
        });

        requestOrderDisclaimer();
        AppServices.getActivityTracker().register(controller);
        MessageUtils.logWithFlag("OrderSubscription  subscribed", true);
    }

    /**
     * Binds the snapshot or live holder to its view, then replays funds values. Next it runs the
     * runnable, then replays cached risk messages. A null message is not replayed, so the view
     * keeps what it had.
     */
    public final void bindRecords(Runnable runnable) {
        if (isSnapshotMode()) {
            snapshot2.setView(callbacks.getSnapshotView());
            snapshot2.onRecord(getSnapshotRecord());
        } else {
            order2.setView(callbacks.getOrderView());
            order2.onRecord(getRecord());
        }
        callbacks.setBuyingPowerAvailableFunds(fundsState);
        callbacks.setFundsOnHold(fundsOnHoldText, fundsOnHoldDetail);
        runnable.run();
        if (primaryMessage != null) {
            callbacks.setPrimaryRiskMessage(primaryMessage);
        }
        if (secondaryMessage != null) {
            callbacks.setSecondaryRiskMessage(secondaryMessage);
        }
    }

    public void registerFundsListener() {
        // Registration needs a real account. With no subscription key yet, only the flag is set;
        // onOrderRulesUpdated adds the listener once a key arrives by removing and then registering
        // again.
        if (!listenerRegistered && !Account.isNone(selectedAccount)) {
            if (subscriptionKey != null) {
                addFundsListener();
            }
            listenerRegistered = true;
        }
    }

    /**
     * The listener is keyed by the account key and the current subscription key. A null account
     * passes a null account key.
     */
    public final void addFundsListener() {
        AccountRelatedDataManager.INSTANCE.addListener(selectedAccount != null ? selectedAccount.getAccountKey() : null, subscriptionKey, fundsSubscriptionListener);
    }

    public boolean isSnapshotContract() {
        return ContractKey.isSnapshot(getRecord().getSecType());
    }

    public boolean isSnapshotMode() {
        return isSnapshotContract();
    }

    public final void checkButtons() {
        callbacks.checkButtons();
    }

    /**
     * Removal uses selectedAccount's key, so it must run before selectedAccount changes to the new
     * account.
     */
    public void removeFundsListener() {
        if (listenerRegistered) {
            AccountRelatedDataManager.INSTANCE.removeListener(selectedAccount != null ? selectedAccount.getAccountKey() : null, fundsSubscriptionListener);
            listenerRegistered = false;
        }
    }

    public final void updateSnapshotButton() {
        callbacks.updateSnapshotButton();
    }

    public final void cancelPendingRulesRequest() {
        if (pendingRulesRequest != null) {
            pendingRulesRequest.cancel();
            pendingRulesRequest = null;
        }
    }

    /**
     * Calls the base tab resume directly. The override in this class would bind records again and
     * loop.
     */
    public final void superOnAttach(ActivityHost host) {
        super.onTabResume(host);
    }

    public final boolean isStatusActive() {
        OrderSubscription subscription = getSubscriptionRules();
        return subscription != null && subscription.isActive();
    }

    public final void unsubscribeNow() {
        callbacks.collapseOrderPreview();
        // Edits are kept when requested and enabled, or when forced.
        getRecord().releaseHolder(order2, keepChangesRequested && keepChangesEnabled || keepChangesForced, true);
        removeFundsListener();
        keepChangesRequested = false;
        keepChangesForced = false;
        if (getDisplayFactory() != null) {
            getDisplayFactory().clear();
        }
        cancelPendingRulesRequest();
        // A fresh snapshot is asked for on a real unsubscribe. During resubscribe,
        // startSubscription follows straight away and the request is skipped.
        if (isSnapshotMode() && !resubscribing) {
            Control.getInstance().requestSnapshotFor(getRecord().getKey());
        }
        // The same request requestRiskMessages sends, here with no record key and no listener.
        Control.getInstance().sendOrderWithRequest(null, callbacks.getSelectedAccount(), null);
        Control.getInstance().sendResetRequest(getRecord().getKey());
        MessageUtils.logWithFlag("OrderSubscription  unsubscribed", true);
    }

    /**
     * A cached preset opens the dialog at once. Otherwise a progress task runs while the preset is
     * fetched, and a failure only clears the progress. A result that arrives after the progress
     * was cancelled is dropped.
     */
    public void showMidPriceHelp() {
        if (priceCapPreset != null) {
            callbacks.showMidPriceHelpDialog();
        } else {
            try {
                progressTask.execute();
                GetPresetRequest request = new GetPresetRequest(getRecord().getContract().getConid(), getChar());
                Control.getInstance().sendMessage(request, new PriceCapPresetCallback(new StringCallback() {
                    @Override
                    public void onFail(String message) {
                        controller.clearStateAndNotify(progressTask);
                    }

                    @Override
                    public void onResult(Object result) {
                        onPreset((PriceCapPreset) result);
                    }

                    public void onPreset(final PriceCapPreset preset) {
                        if (!progressTask.isCancelled()) {
                            controller.clearStateAndNotify(progressTask);
                            UiExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Cached on the UI thread, so later calls skip the fetch.
                                    priceCapPreset = preset;
                                    callbacks.showMidPriceHelpDialog();
                                }
                            });
                        }
                    }
                }));
            } catch (JSONException e) {
                MessageUtils.logErrorWithCause("Error creating GetPresetRequest: " + e.getMessage(), e);
                Toast.makeText(AppServices.getApplication().getContext(), StringIds2.generic_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public PriceCapPreset getPriceCapPreset() {
        return priceCapPreset;
    }

    public final void onOcaValidationResult(OrderPreviewRequest.OrderPreviewResponse response) {
        // The flag is cleared before the callback, so the callback may start another validation.
        ocaValidationInProgress.set(false);
        callbacks.onOCAValidationPreviewResult(response);
    }

    /**
     * Stale only when older than the interval. Example: age 6000 with interval 5000 is stale, and
     * age 5000 is not.
     */
    public static boolean isSnapshotStale(Record record) {
        return record.getSnapshotAge() > Control.getInstance().getSnapshotInterval();
    }

    public final void requestRiskMessages(Account account) {
        // The builder's record key is preferred over the live record's key.
        Control.getInstance().sendOrderWithRequest((null != recordKey) ? recordKey : getRecord().getKey(), account, new MessageListener() {
            @Override
            public void onFail(String message) {
                // A failure clears both the view and the cached messages.
                callbacks.setPrimaryRiskMessage(null);
                callbacks.setSecondaryRiskMessage(null);
                primaryMessage = null;
                secondaryMessage = null;
            }

            @Override
            public void onMessages(String primary, String secondary, String accountCode) {
                final Account current = selectedAccount;
                // A reply counts only if it names no account or the account selected when it
                // arrives, so a reply for an account switched away from is dropped. An empty
                // message leaves the previous one in place.
                if (accountCode == null ||
                        CoreUtils.stringsEqual(null != current ? current.getAccountCode() : null, accountCode)) {
                    if (CoreUtils.isNotEmpty(primary)) {
                        callbacks.setPrimaryRiskMessage(primary);
                        primaryMessage = primary;
                    }
                    if (CoreUtils.isNotEmpty(secondary)) {
                        callbacks.setSecondaryRiskMessage(secondary);
                        secondaryMessage = secondary;
                    }
                }
            }
        });
    }

    public void requestOrderDisclaimer() {
        // Requested only under the impact-only feature and while an activity is attached. A
        // failure is only logged.
        if (AllowedFeatures.isImpactOnly()) {
            Activity activity = callbacks.getActivity();
            if (activity != null) {
                CqeManager.getManager().sendRequest(activity, "hsbc_disclaimer", null, null, null, new StringCallback() {
                    @Override
                    public void onFail(String message) {
                        MessageUtils.logError("Northwind Order Disclaimer request fail: " + message);
                    }

                    @Override
                    public void onResult(Object result) {
                        onDisclaimer((ServiceResponse) result);
                    }

                    public void onDisclaimer(final ServiceResponse response) {
                        BaseTwsPlatform.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                showDisclaimer(response);
                            }
                        });
                    }

                    public final void showDisclaimer(final ServiceResponse response) {
                        if (MessageUtils.hasExtLog()) {
                            MessageUtils.logInfo("Received Northwind Disclaimer: " + response.getText());
                        }
                        // Stored for getOrderDisclaimer and currentPreview, then shown, on the
                        // main thread.
                        orderDisclaimer = response;
                        callbacks.showHSBCOrderDisclaimer(response);
                    }
                });
            }
        }
    }

    public void validateOcaOrder(Order order) {
        OrderPreviewRequest request = new OrderPreviewRequest();
        order.serialize(request);
        // A call made while a validation is outstanding does nothing, though its request was
        // already built.
        if (ocaValidationInProgress.compareAndSet(false, true)) {
            // An empty send result means nothing was sent. The preview host then gets an empty
            // preview, and the flag is cleared at once.
            if (CoreUtils.isEmpty(Control.getInstance().sendMessage(request, new PreviewCallbackAdapter(new PreviewCallback() {
                @Override
                public void onSuccess(String message, OrderFailResponse failResponse) {
                    controller.showMessage(message, failResponse);
                    MessageUtils.logError(String.format(
                            "requestOrderPreviewForOCAValidation failed due '%s'", message));
                    onOcaValidationResult(null);
                }

                @Override
                public void onFailure(String message) {
                    // onSuccess (the interface's failure-with-response callback) already calls
                    // onOcaValidationResult.
                    onSuccess(message, null);
                }

                @Override
                public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse response) {
                    List warnings = response.getWarnings();
                    // Warnings are shown before the result is passed on.
                    if (!warnings.isEmpty()) {
                        controller.showPreviewWarnings(warnings);
                    }
                    if (Control.isGlobalPaused()) {
                        MessageUtils.logWithFlag("requestOrderPreviewForOCAValidation data:" + response, true);
                    }
                    onOcaValidationResult(response);
                }
            })))) {
                getPreviewHostInstance().onOrderPreviewData(new OrderPreviewRequest.OrderPreviewResponse());
                MessageUtils.logWithFlag("requestOrderPreviewForOCAValidation failed to send, probably not connected yet.", true);
                onOcaValidationResult(null);
            }
        }
    }

    @Override
    public void onTabResume(ActivityHost host) {
        // Records and cached values are bound first, then the base attach runs inside bindRecords.
        bindRecords(() -> {
            superOnAttach(host);
        });
    }

    private Record getSnapshotRecord() {
        return Control.getInstance().getRecord(getRecord().getKey());
    }

    public final void reloadRulesIfNeeded(boolean force) {
        // Requests rules when the order is not done and either none are held or the active status
        // has a reload pending. force is only passed to the request and does not bypass this test.
        if (!isOrderFinished() && (getRulesResponse() == null || (isStatusActive() && rulesReloadPending))) {
            rulesReloadPending = false;
            requestRulesWithWait(getRecord(), getChar(), getInitialRulesType(), force);
        }
    }

    public void subscribeMarketData() {
        // The live holder is removed first, so re-adding it never stacks a second registration.
        removeRecordListener();
        if (isSnapshotMode()) {
            // Snapshot mode skips its request while resubscribing, because unsubscribeNow already
            // skipped its own and the flag covers both.
            if (!resubscribing) {
                requestSnapshot();
            }
        } else {
            addRecordListener();
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // order2 must be set by now, since it is detached without a null check.
        order2.setView(null);
        if (snapshot2 != null) {
            snapshot2.setView(null);
        }
        if (snapshotTimer != null) {
            snapshotTimer.cancel();
        }
        // Reset after cancelling, so a later scheduleSnapshotRefresh can start a new timer.
        snapshotTimerScheduled.set(false);
        super.onDestroy(activity);
    }

    public void removeRecordListener() {
        final Record reference = getRecord();
        // A new snapshot is sent only when the holder was actually removed.
        if (reference != null && reference.removeHolder(order2, true)) {
            Control.getInstance().sendRecordSnapshot(reference);
        }
    }

    public void resubscribe() {
        // The flag must stay true across the teardown and startSubscription so both skip their
        // snapshot requests. The whole sequence is posted to the UI thread, so the teardown runs
        // before the new subscription starts and while the flag is still set.
        BaseUIUtil.runOnUi(() -> {
            resubscribing = true;
            unsubscribeNow();
            startSubscription();
            resubscribing = false;
        });
    }

    public void startSubscription() {
        // A cancel request goes out for the record first. The reload task then runs if it exists,
        // otherwise subscribe.
        Control.getInstance().sendCancelRequest(getRecord().getKey());
        if (Control.getInstance().getFeatures().isReloadTaskEnabled() && (reloadTask != null)) {
            reloadTask.execute();
        } else {
            subscribe();
        }
    }

    public void setKeepChangesEnabled(boolean enabled) {
        keepChangesEnabled = enabled;
    }

    public boolean isOcaValidationInProgress() {
        return ocaValidationInProgress.get();
    }

    public void addRecordListener() {
        final Record reference = getRecord();
        if ((reference != null) && reference.addHolder(order2, true)) {
            Control.getInstance().sendRecordSnapshot(reference);
        }
    }

    public boolean requestSnapshot() {
        final String key = getRecord().getKey();
        // A snapshot that is still fresh is kept, and false tells the caller nothing was
        // requested.
        if (!isSnapshotStale(getSnapshotRecord())) {
            return false;
        }
        // Marked before the request, so the first record of the reply refreshes the button.
        recordListener.markRefreshPending();
        Control.getInstance().requestSnapshot(key, recordListener, ContractKey.PROFESSIONAL);
        updateSnapshotButtonLater();
        return true;
    }

    public void resetSliders() {
        callbacks.resetSliders();
    }

    public void refreshRiskMessages() {
        requestRiskMessages(callbacks.getSelectedAccount());
    }

    public ServiceResponse getOrderDisclaimer() {
        return orderDisclaimer;
    }

    public void setActionPending(boolean pending) {
        actionPending.set(pending);
        checkButtonsLater();
    }

    public boolean isActionPending() {
        return actionPending.get();
    }

    public void checkButtonsLater() {
        BaseUIUtil.runOnUi(() -> checkButtons());
    }

    public void setKeepChangesRequested(boolean requested) {
        keepChangesRequested = requested;
    }

    /**
     * The preview host and callbacks are swapped together, so preview results reach the same
     * screen.
     */
    public void setCallbacks(OrderEntryCallbacks entryCallbacks) {
        setPreviewHost(entryCallbacks);
        callbacks = entryCallbacks;
    }

    public void setKeepChangesForced(boolean forced) {
        keepChangesForced = forced;
    }

    public void reportExpanded(boolean expanded) {
        OrderEntryTelemetryManager.instance.setExpanded(expanded);
    }

    public void savePriceCapPreset(OrderFieldPair preset) {
        try {
            PriceCapSetPresetRequest request = new PriceCapSetPresetRequest(preset, getRecord().getContract().getConid(), getChar());
            Control.getInstance().sendMessage(request, new PriceCapSaveCommand());
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppServices.getApplication().getContext(), StringIds2.generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void updateBuyingPower() {
        callbacks.setBuyingPowerAvailableFunds(fundsState);
    }

    public void runRefreshTask() {
        refreshTask.execute();
    }

    public void updateFundsOnHold() {
        callbacks.setFundsOnHold(fundsOnHoldText, fundsOnHoldDetail);
    }

    public Account getAccount() {
        // Falls back to the app's default account until one is selected.
        return selectedAccount == null ? Control.getInstance().getDefaultAccount() : selectedAccount;
    }

    public void clearFailedOrderState() {
        callbacks.clearFailedOrderState();
    }

    public String getBuyingPowerText() {
        return fundsState.getNormalValue();
    }

    /** A cancel started (BaseOrderEditPresenter.resetFragment): the rules with presets are fetched again. */
    public void runPresetLoader() {
        rulesReloadPending = true;
        // Forcing the flag makes an active status reload. A finished order is still skipped.
        reloadRulesIfNeeded(true);
    }

    /** The screen's settings changed (BaseOrderEditPresenter.refreshFragmentUi): the view is redrawn. */
    public void runPreferenceLoader() {
        runRefreshTask();
    }

    public void runAlertTask() {
        alertTask.execute();
    }

    public void refreshSnapshot() {
        // The live holder is dropped before a snapshot is asked for.
        removeRecordListener();
        requestSnapshot();
    }

    public static ActivityStateHost.ActivityTask accessReloadTask(OrderSubscriptionLogic2 logic) {
        return logic.reloadTask;
    }

    public static void accessSubscribe(OrderSubscriptionLogic2 logic) {
        logic.subscribe();
    }

    @Override
    public void onSubmitSuccess(Long orderId, Long parentId, String message) {
        super.onSubmitSuccess(orderId, parentId, message);
        // After a submit, rules are reloaded when reloadRulesIfNeeded's test allows.
        reloadRulesIfNeeded(true);
    }

    public void scheduleSnapshotRefresh() {
        // A quick exit. The compareAndSet below still settles races between threads.
        if (snapshotTimerScheduled.get()) {
            return;
        }
        Record record = getSnapshotRecord();
        long snapshotTime = record.getSnapshotTime();
        long delay;
        if (snapshotTime != 0L && !record.getSnapshotPending().get()) {
            // Snapshot time is epoch milliseconds (0 = none); delay is time left until the snapshot
            // goes stale. Example: snapshot at 10000, interval 5000, now 12000 gives delay 3000,
            // so the timer fires at 5000 ms.
            delay = snapshotTime + Control.getInstance().getSnapshotInterval() - System.currentTimeMillis();
        } else {
            // With no snapshot time, or a snapshot still pending, a full interval is waited.
            delay = Control.getInstance().getSnapshotInterval();
        }
        // wait two seconds past the moment the snapshot becomes stale
        long timerDelay = delay + 2000L;
        // Example: a snapshot already stale by 5000 ms gives delay -5000 and timerDelay -3000, so
        // no timer starts and the flag stays clear.
        if (timerDelay > 0L && snapshotTimerScheduled.compareAndSet(false, true)) {
            Timer timer = snapshotTimer;
            if (timer != null) {
                // Any earlier timer is cancelled, so only the new one can fire.
                timer.cancel();
            }
            (snapshotTimer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clears the guard before posting, so the next snapshot record can schedule
                    // again.
                    snapshotTimerScheduled.set(false);
                    updateSnapshotButtonLater();
                }
            }, timerDelay);
        }
    }

    public void reportOrderAction(OrderAction action, boolean transmit, boolean preview) {
        OrderEntryTelemetryManager.instance.orderAction(action, transmit, preview, getChar());
    }

    public void unsubscribe() {
        // Posted to the UI thread, as resubscribe is, so both run in order with other UI work.
        BaseUIUtil.runOnUi(() -> unsubscribeNow());
    }

    // Presenter API of the host subscriptions (BaseOrderEditPresenter, OrderEditSubscription,
    // ImpactOrderSubscription).

    public boolean snapshotEnabled;
    public OrderDisplayModel orderDisplay;

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    /**
     * The order controls are usable (the hosts turn them off while a refresh is under way); the
     * snapshot button follows.
     */
    public void setSnapshotEnabled(boolean enabled) {
        // The snapshot button follows this flag through the posted update.
        snapshotEnabled = enabled;
        updateSnapshotButtonLater();
    }

    /** Ready once its controls are enabled, as BaseOrderEditPresenter.isFragmentReady reads it. */
    public boolean isReady() {
        return isSnapshotEnabled();
    }

    /**
     * The order came (again): its rules are requested when missing or due (reloadRulesIfNeeded), under their
     * progress until they arrive; rules in hand stay (an update after a submit leaves no progress up).
     */
    public void refresh() {
        reloadRulesIfNeeded(false);
    }

    /** The host closes: the initial rules are requested again, as BaseOrderEditPresenter.onClose does. */
    public void close() {
        // requestInitialRules comes from the base and is not defined in this class.
        requestInitialRules();
    }

    /** The view refresh of the host: the controls follow enabled (BaseOrderEditPresenter.refreshView passes false). */
    public void refreshView(boolean enabled) {
        setSnapshotEnabled(enabled);
    }

    public void start() {
        startSubscription();
    }

    public void stop() {
        unsubscribe();
    }

    public void onUnsubscribe() {
        unsubscribe();
    }

    /** Rules sent for the order are requested as secondary rules (as OrderEditSubscription does). */
    public void onOrderRules(OrderRulesType type, JSONObject rules) {
        requestSecondaryRules(type, rules);
    }

    public void setSide(char side) {
        setChar(side);
    }

    /** The order's source is its origin (OPTION_ROLL_SOURCES lists origins). */
    public String getOrderSource() {
        return orderOrigin;
    }

    /** The values the order entry shows: the presets, or the live order's. */
    public OrderDisplayModel getOrderDisplay() {
        return orderDisplay;
    }

    public void setOrderDisplay(OrderDisplayModel display) {
        orderDisplay = display;
    }

    public void resetOrderDisplay() {
        orderDisplay = null;
    }

    /** A placed order (the ticket opened on it, or sent): the live order's values; else the shown display. */
    public OrderDisplayModel getOrderState() {
        // The subscription field is inherited. Its order is rebuilt against the current rules.
        return subscription != null && subscription.getOrder().hasOrder() ? subscription.createOrder(getRulesResponse()) : getOrderDisplay();
    }

    /** The submitted order's status (OrderSubmitCallback passes order id, parent id, request id). */
    public void applyOrderStatus(Long orderId, Long parentId, String status) {
        onSubmitSuccess(orderId, parentId, status);
    }

    public void clearFailedOrder() {
        clearFailedOrderState();
    }

    /** The host screen whose callbacks the presenter talks to. */
    public void setSource(OrderEntryCallbacks source) {
        setCallbacks(source);
    }

    /** A new contract, side and rules type: the rules are requested for them. */
    public void setOrderParams(Record record, char side, OrderRulesType type) {
        // The side is stored before the request, so later getChar calls match the requested rules.
        setChar(side);
        requestRulesDefault(record, side, type);
    }

    /** The rules depend on the side, so they are requested again for the new one. */
    public void onSideChanged() {
        requestRulesDefault(getRecord(), getChar(), getInitialRulesType());
    }

    public void refreshState() {
        callbacks.refreshOrderState();
    }

    /** Cancels the order (no manual cancel time); the reply goes to cancelListener. */
    public void cancel() {
        final Long id = getOrderId();
        // Without an order id there is nothing to cancel, and no request is sent.
        if (id != null) {
            Control.getInstance().sendOrderRequestWithCallback(OrderError.create(null, id, null, null), cancelListener);
        }
    }

    /** Drops the shown order values and the preview. */
    public void clear() {
        resetOrderDisplay();
        clearPreview();
    }

    /** A (new) fragment is bound: the request view and the held rules go to it, as on a tab resume. */
    public void attachFragment(ActivityHost fragment) {
        onTabResume(fragment);
    }

    public void bindFragment(ActivityHost fragment) {
        attachFragment(fragment);
    }

    /** Reloads the order: unsubscribes and subscribes again. */
    public void reloadOrder() {
        resubscribe();
    }

    /** Clears the risk messages, as an account change does. */
    public void resetMessages() {
        callbacks.setPrimaryRiskMessage("");
        callbacks.setSecondaryRiskMessage("");
    }

    public void updateOrderSize(double size) {
        // The size is kept for later preset displays built by processOrderRules and
        // DisplayFactory.create.
        orderParams = size;
        callbacks.onQuantityChanged(size);
    }

    /** The order is loading: the preview is collapsed meanwhile. */
    public void setPreviewCollapsed(boolean collapsed) {
        if (collapsed) {
            callbacks.collapseOrderPreview();
        }
    }

    public void selectAccount(Account account) {
        // The messages are blanked and fetched again on every call, even for the same account.
        callbacks.setPrimaryRiskMessage("");
        callbacks.setSecondaryRiskMessage("");
        requestRiskMessages(account);
        // When the account really changed, the listener is removed while selectedAccount still
        // holds the old account, then registered under the new one. Funds values are cleared
        // only when per-account funds are on, so the old account's figures are not shown.
        if (!CoreUtils.objectsEqual(account, selectedAccount)) {
            removeFundsListener();
            if (AppConfig.INSTANCE.isPerAccountFundsEnabled()) {
                fundsState.setNormalValue("");
                fundsState.setAltValue("");
                fundsState.setAltMode(false);
                fundsState.setEnabled(null);
                fundsState.setDetail(null);
                callbacks.setBuyingPowerAvailableFunds(fundsState);
                callbacks.setFundsOnHold(fundsOnHoldText, fundsOnHoldDetail);
            }
            selectedAccount = account;
            registerFundsListener();
        }
    }

    // The order-entry actions of the host subscription (OrderEditSubscription), on the state above.

    /** Transmit asks for a confirmation first (the screen shows it before submit). */
    public boolean confirmEnabled;
    /** Result of the last validate(): the host built the order without a data error. */
    public boolean valid;

    /** While a submit awaits its answer, preview and transmit wait: the action is pending. */
    public void setPreviewHidden(boolean hidden) {
        // Hiding the preview blocks actions through the pending flag, and showing it releases
        // them.
        setActionPending(hidden);
    }

    public void setPreviewVisible(boolean visible) {
        setPreviewCollapsed(!visible);
    }

    public void setConfirmEnabled(boolean enabled) {
        confirmEnabled = enabled;
    }

    /** The OCA group the order being built joins: group id, group type and the side it sells on. */
    public Long ocaGroupId;
    public Long ocaType;
    public boolean ocaForSell;
    /** The last OCA status reported for the edited order, and the answer the user gave before it. */
    public Long ocaStatus;
    public String ocaAnswer;
    /** The contract type of the order being built, whether a preview is scheduled, and whether it rotates. */
    public SecType contractType;
    public boolean previewScheduled;
    public boolean rotatable;

    public void setOcaGroup(Long groupId, Long type, boolean forSell) {
        ocaGroupId = groupId;
        ocaType = type;
        ocaForSell = forSell;
    }

    /** An OCA status for the edited order is kept and the ticket redrawn; other orders' statuses are ignored. */
    public void handleOcaStatus(Long statusOrderId, Long status, String prevAnswer) {
        // A status for any other order id is ignored, and no redraw happens.
        if (CoreUtils.objectsEqual(getOrderId(), statusOrderId)) {
            ocaStatus = status;
            ocaAnswer = prevAnswer;
            refreshState();
        }
    }

    public void setContractType(SecType type, boolean scheduled, boolean rotates) {
        contractType = type;
        previewScheduled = scheduled;
        rotatable = rotates;
    }

    public boolean isConfirmEnabled() {
        return confirmEnabled;
    }

    /** Sends the order the host builds; the answer goes to the presenter's submit callback. */
    public void submit() {
        // The answer goes to the subscription's messenger. A data error from the host is sent to
        // it as a failure.
        OrderSubmitCallback callback = controller.getMessenger();
        try {
            // The order is built before the pending flag is set, so a build error leaves the
            // buttons unblocked.
            Order order = callbacks.createOrderRequest(false, false);
            setActionPending(true);
            // Telemetry and the base see the order before it is sent.
            onOrderUpdated(order, getCurrentOrderRules());
            Control.getInstance().sendOrderRequest(order, callback);
        } catch (InvalidDataException e) {
            callback.fail(e.getMessage());
        }
    }

    /** Checks that the host can build the order; a data error becomes the message shown. */
    public void validate() {
        try {
            // Builds the order only as a check. The result is not sent, and only the valid flag
            // and message state change.
            callbacks.createOrderRequest(true, false);
            valid = true;
        } catch (InvalidDataException e) {
            valid = false;
            controller.setMessageState(e.getMessage());
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void resetValidation() {
        valid = false;
    }

    /** Drops the shown order values and asks for the initial rules again. */
    public void resetForm() {
        // The display and the validity are cleared before the initial rules are requested, so
        // stale values cannot mix with the new rules.
        resetOrderDisplay();
        resetValidation();
        requestInitialRules();
    }

    /** The order disclaimer the last request brought (the screens show it under the order). */
    public ServiceResponse currentPreview() {
        return getOrderDisclaimer();
    }

    /**
     * An existing order is edited: its status subscription starts, and the order it brings binds
     * the order's own account (ImpactOrderSubscription.selectAccount, OrderEditSubscription.setAccountLoaded).
     */
    public void selectAccount(Long orderId, boolean force) {
        requestOrderUpdate(orderId, null, force);
    }

    /** The shown draft values go (snapshot mode starts from the snapshot again). */
    public void clearDraft() {
        clear();
    }

    /** The risk messages of a failed order go with it. */
    public void clearErrors() {
        resetMessages();
    }

    /** The order size the preset display starts from (set through updateOrderSize; null: the rules' own). */
    public Double orderParams;
    private final DisplayFactory displayFactory = new DisplayFactory();

    /** An existing order is being modified. */
    public boolean isModify() {
        // Any known order id counts as a modify.
        return getOrderId() != null;
    }

    /** A new order that copies its group's account: an OCA secondary order (the OCA flag). */
    public boolean isCopy() {
        // The flag read here belongs to the inherited context. A modify is never a copy.
        return !isModify() && MessageUtils.boolOrDefault(context.getFlag3(), false);
    }

    public DisplayFactory getDisplayFactory() {
        return displayFactory;
    }

    /**
     * Builds the values the order entry shows from the rules (the preset display, as
     * processOrderRules builds it). While locked (an order shown with a done status) the shown
     * values stay.
     */
    public class DisplayFactory {
        private boolean locked;

        /**
         * While locked, or without rules, the current display is returned unchanged and may be
         * null. Otherwise a new preset display is built from the current size, side, modify state,
         * account and origin.
         */
        public OrderDisplayModel create(OrderRulesResponse rules) {
            if (locked || rules == null) {
                return getOrderDisplay();
            }
            return new OrderDisplayModel.PresetOrderDisplay(rules, orderParams, getChar(), isModify(), getAccount(), orderOrigin);
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        /** The subscription is released: unlocked, nothing shown. */
        public void clear() {
            // The lock is lifted and the shown display is dropped, so the next subscribe starts
            // from fresh rules.
            locked = false;
            resetOrderDisplay();
        }
    }
}
