/*
 * Manages the server side of an order ticket: order-rules requests, order previews, algo parameter
 * fetches, and saving a cost report before an order is sent. A rules request goes out through the
 * Control singleton, and its reply is posted to a worker as a RulesResponseHandler. PreviewAction
 * builds an order from the preview host, sends a preview request, and keeps any valid reply in
 * orderPreview and customReport. requestCostReport later uses those two fields to save the report
 * through CostReportSaveCallback, CostSaveHttpTask and CostSaveRestCallback, while a Timer races
 * the HTTP result; whichever way it ends, saveCostReport sends the order. The empty public methods
 * are hooks that subclasses override, and the static accessors let the inner classes and callbacks
 * read and write the shared fields.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import control.Control;
import control.Record;
import control.SecurityEventType;

import fix.tag.FieldTags;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import httprequester.HttpRequestTask;
import httprequester.HttpRequester;

import impact.state.ImpactFlags;
import impact.state.OrderPreviewRequest;
import impact.state.PreviewCallback;
import impact.state.PreviewCallbackAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import app.orders.oca.OcaManager;

import orders.AlgoConfig;
import orders.AlgoConfigManager;
import orders.MuniCompliance;
import orders.Order;
import orders.OrderDisplayModel;
import orders.OrderFailResponse;
import orders.OrderRulesCallback;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.StringIds2;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import shared.app.WorkerThreadManager;
import sab.gt.shared.orders.OrderStatus;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;
import text.Logger;

import utils.BaseLogger;
import utils.MessageUtils;
import utils.SimulationState;
import utils.StringCallback;
import utils.UrlParams;

public abstract class BaseOrderSubscriptionLogic {

    /**
     * Source of the record, flags, price and account text this logic reads; the UI subscription
     * and preview host also come from it at construction.
     */
    public final OrderBuilder context;
    /**
     * UI state host; every progress, dialog and action state here is created as an inner instance
     * of it, so it must be assigned before any of them.
     */
    public final OrderSubscriptionLogic ui;
    /**
     * Builds order requests and receives preview data, submit results and the activity; most
     * preview paths call it without a null check.
     */
    public OrderEntryCallbacks2 previewHost;

    // Operational Data
    public OrderRequestController subscription;
    /**
     * Id of the latest rules request from sendOrderOnce; the previous one is forwarded to the
     * dispatcher before each new request and on reset, and it is cleared when the request fails.
     */
    public String requestId;
    /**
     * Key returned by fetchContractParams in CostReportAction.fetchCostReport; it is forwarded and
     * cleared together with requestId.
     */
    public String requestKey;
    /**
     * Set only by the first startSubscription call; SubmitAction.onShow prefers it over the id
     * passed to onSubmitSuccess.
     */
    public Long orderId;
    /**
     * Order side or action code sent with rules requests; the constructor sets it to the UNKNOWN
     * code when the model has none.
     */
    public char orderChar;

    // Algorithm Configuration
    public final Collection<AlgoConfig.Algo> algoConfigs = new CopyOnWriteArrayList<>();
    /**
     * Shared by both CostReportAction requests; each of its callbacks first clears the
     * costReportAction progress state, so the link stops showing progress whether the request
     * succeeds or fails.
     */
    public final AlgoConfigManager.AlgoParamsCallback algoListener = new AlgoConfigManager.AlgoParamsCallback() {
        @Override
        public void onCached(final Collection algos) {
            ui.clearStateAndNotify(costReportAction);
            // Replaces the whole list rather than merging, so algos missing from the new set are
            // dropped.
            algoConfigs.clear();
            algoConfigs.addAll(algos);
            onAlgoListUpdated();
            // With extended logging on, every cached algo is written out, one entry per line.
            if (log.extLogEnabled()) {
                log.log("requestAlgoConfigList:");
                for (Object algo : algos) {
                    log.log(algo.toString());
                }
            }
        }

        @Override
        public void onError(final String message) {
            ui.clearStateAndNotify(costReportAction);
            log.err("requestAlgoConfigList failed:" + message);
        }

        @Override
        public void onParams(final AlgoConfig.Algo algo) {
            log.log("onIbAlgoDetails:" + algo);
            ui.clearStateAndNotify(costReportAction);
            // Filters a copy by algo id; only the first match takes the new parameters. When none
            // match, the list is unchanged, but onAlgoUpdated still runs.
            final List<AlgoConfig.Algo> filtered = BaseUIUtil.filterList(
                    new ArrayList<>(algoConfigs),
                    item -> sameAlgo(algo, item)
            );
            if (!MessageUtils.isEmptyCollection(filtered)) {
                final AlgoConfig.Algo configAlgo = filtered.get(0);
                configAlgo.setParameters(algo.getParameters());
            }
            onAlgoUpdated();
        }

        //returns true if algos have same algo ID
        private static boolean sameAlgo(final AlgoConfig.Algo newAlgo,
                                        final AlgoConfig.Algo configAlgo) {
            // Algo ids are compared as strings through CoreUtils.stringsEqual.
            return CoreUtils.stringsEqual(newAlgo.getAlgoId(), configAlgo.getAlgoId());
        }
    };

    // Order & Rules State
    public OrderPreviewRequest.OrderPreviewResponse orderPreview;
    /**
     * Written through setOrderRulesOf; refreshDisplay, buildRequestFlags, onTabResume and the
     * quantity-rules dialog read it.
     */
    public OrderRulesResponse orderRules;
    /**
     * Counts preview and save outcomes (preview received, saved, save failed, timed out);
     * saveCostReport copies the combined value into the order.
     */
    public final ImpactFlags costReportStats = new ImpactFlags();

    // Action States
    public final CostReportAction costReportAction;
    /**
     * Fired by requestPreviewIfNeeded; runAction ignores it while a preview is pending and reuses
     * a valid stored preview.
     */
    public PreviewAction previewAction;
    /**
     * Progress shown while a primary (non-secondary) rules request is running; refreshDisplay
     * clears it.
     */
    public final ActivityStateHost.ProgressDialogState primaryRules;
    /**
     * Progress dialog for secondary rules requests; its cancel action deactivates this same state
     * and tells the UI.
     */
    public final ActivityStateHost.ProgressDialogState secondaryRules;
    public SubmitAction submitAction;
    /**
     * EU cost report JSON taken from the last valid preview; requestCostReport only starts a save
     * when both this and orderPreview are set.
     */
    public JSONObject customReport;
    public IntFlags flagsRequest;
    /**
     * Created by each requestCostReport and cancelled by cancelCostReportTimer, which
     * saveCostReport calls first.
     */
    public Timer timeoutTimer;
    /**
     * Market data fields sent with rules requests for bonds; the constructor gives every other
     * security type an empty IntFlags.
     */
    public static final IntFlags defaultFlags = new IntFlags(
            MarketDataField.BID,
            MarketDataField.ASK,
            MarketDataField.COMMISSION,
            MarketDataField.OTHER_FEE_LIST);

    /**
     * When this simulation switch is on, a preview's cost report JSON is shown in an editable
     * dialog before the preview completes.
     */
    public static final SimulationState debugCostReportName = new SimulationState.EngineSimulation("Debug EU Costs report");
    public static final Logger log = new BaseLogger("BaseOrderSubscriptionLogic.");

    /**
     * Constructor. Initializes state.
     */
    public BaseOrderSubscriptionLogic(final OrderBuilder model) {
        // Order matters: ui is assigned before the states below, because each one is built as an
        // inner instance of ui.
        this.context = model;
        this.ui = model.getSubscription();
        Character character = model.getCharacter();
        this.orderChar = character != null ? character.charValue() : SecurityEventType.UNKNOWN.getCode();
        setPreviewHost(model.getProvider());
        // Only a BOND sec type gets defaultFlags; the choice is fixed here and is not updated if
        // the record changes.
        boolean allowBonds = SecType.BOND.equals(SecType.fromCode(model.getRecord().secType()));
        this.flagsRequest = allowBonds ? defaultFlags : new IntFlags();

        this.primaryRules = ui.new ProgressLinkState();

        // The cancel lambda deactivates secondaryRules itself, since getRetryAction returns that
        // field, then asks the UI to refresh.
        this.secondaryRules = ui.new ProgressDialogState(
                ui.supportsOrderPreview(),
                () -> {
                    getRetryAction(this).deactivate();
                    ui.notifyStateChanged();
                });
        // These actions call ui.super() in their constructors, so they too depend on ui being set
        // first.
        this.submitAction = new SubmitAction();
        this.previewAction = new PreviewAction();
        this.costReportAction = new CostReportAction();
    }

    public ImpactFlags getStats(){
        return costReportStats;
    }

    /**
     * Puts an "FG" array of request flags into presets, or into a new object when presets is null;
     * a passed-in object is changed in place and any earlier FG is replaced. For example, a
     * secondary request on an editable order, with flag3 set and price increment rules enabled,
     * gives ["JPS","MOD","SCN","SBR","BR","OCA"]. Returns null if a JSONException is thrown.
     */
    public final JSONObject buildRequestFlags(OrderRulesType orderRulesType, JSONObject jsonObject, final boolean modifyOrder) {
        try {
            if(jsonObject == null){
                jsonObject = new JSONObject();
            }
            final JSONArray flags = new JSONArray();
            flags.put("JPS");

            if(modifyOrder){
                flags.put("MOD");
            }
            // flag1 is the same flag isAlgoEnabled reads; here it adds CLS.
            if (MessageUtils.boolOrDefault(context.getFlag1(),false)){
                flags.put("CLS");
            }
            // SCN and SBR are added for every secondary type; BR is added only when the current
            // rules have enabled price increment rules.
            if (OrderRulesType.secondary(orderRulesType)) {
                flags.put("SCN");
                flags.put("SBR");
                OrderRulesResponse orderRules = getCurrentOrderRules();
                if(orderRules!=null && orderRules.getPriceIncrementRules()!=null && orderRules.getPriceIncrementRules().isEnabled()) {
                    flags.put("BR");
                }
            }
            if (MessageUtils.boolOrDefault(context.getFlag3(),false)){
                flags.put("OCA");
            }
            jsonObject.put("FG",flags);
        } catch (JSONException e) {
            log.err(e.getMessage(), e);
            jsonObject = null;
        }
        return jsonObject;
    }

    public void postRulesResponse(final OrderRulesResponse response,
                                  final OrderRulesType orderRulesType,
                                  final String conidEx,
                                  final char orderChar,
                                  final Record record) {
        // Handing the reply to the worker keeps rules processing off the callback's thread; the
        // handler also gets the request's type, conidEx, order char and record.
        WorkerThreadManager.getWorker().post(new RulesResponseHandler(this, response, orderRulesType, conidEx, orderChar, record));
    }

    /**
     * Tells whether the response is disabled for an initial request.
     */
    public boolean shouldRequestRules(final OrderRulesResponse response, final OrderRulesType orderRulesType) {
        // True only when the server marked the response disabled and the request was an initial
        // one.
        return response.isDisabled() && OrderRulesType.initial(orderRulesType);
    }

    /**
     * Hook for handling rules received.
     */
    public void onRulesReceived(final OrderRulesResponse response, final char orderChar) {
    }

    /**
     * Hook for handling failure.
     */
    public void onRulesFailed() {
    }

    /**
     * Hook for rules response updates.
     */
    public void onOrderRulesUpdated(final OrderRulesResponse response) {
    }

    /**
     * Hook for the order the ticket built (sent with the rules it was built under).
     */
    public void onOrderUpdated(final Order order, final OrderRulesResponse rules) {
    }

    /**
     * Helper to show error, abstracted from UI implementation details.
     */
    public void showRulesError(final OrderRulesType orderRulesType, final String errorMessage) {
        // A failed primary request on a new order (no orderId) shows the message and closes the
        // screen; a secondary failure, or one on an existing order, only shows the message.
        if (!OrderRulesType.secondary(orderRulesType) && orderId == null) {
            ui.showMessageThenFinish(errorMessage);
        } else {
            ui.setMessageState(errorMessage);
        }
    }

    public void handlePreviewData(final OrderPreviewRequest.OrderPreviewResponse response) {
        List<String> legs = response.getLegs();
        // A multi-leg reply is passed to the UI to join the legs with the order snapshot, and the
        // host then gets an empty preview; a single-leg reply goes to the host unchanged.
        if (!legs.isEmpty()) {
            ui.joinAndHandle(legs, response.getOrderSnapshot(), false);
            emitEmptyPreview();
        } else {
            getPreviewHostInstance().onOrderPreviewData(response);
        }
    }

    /**
     * Returns the live collection, not a copy.
     */
    public Collection<AlgoConfig.Algo> getAlgoConfigList() {
        return algoConfigs;
    }

    public OrderRulesResponse getCurrentOrderRules() {
        return orderRules;
    }

    public void onSubmitSuccess(final Long orderId, final Long lastOrderId, final String message) {
        // The id, message and fallback id must be stored before activate(), because SubmitAction's
        // runAction and onShow read them.
        SubmitAction.setOrderIdOverride(submitAction, orderId);
        SubmitAction.setSubmitMessage(submitAction, message);
        SubmitAction.setFallbackId(submitAction, lastOrderId);
        submitAction.activate();
    }

    /**
     * Performs logic when switching to a tab/resuming.
     */
    public void onTabResume(ActivityHost activityHost) {
        // Reattaches the preview host when a request controller exists.
        if (getSubscription() != null) {
            getSubscription().attachView(previewHost);
        }
        // Cached rules are re-delivered through onRulesReceived with their type changed to
        // ON_RESUME, so subclasses can reapply them without a new request; the stored response
        // itself is modified.
        if (orderRules != null) {
            orderRules.setOrderRulesType(OrderRulesType.ON_RESUME);
            onRulesReceived(orderRules, orderChar);
        }
    }

    /**
     * Called when UI pauses.
     */
    public void onPause(Activity activity) {
        if (getSubscription() != null) {
            getSubscription().detachView();
        }
    }

    /**
     * Called when the UI is destroyed: the request view is detached, as on pause.
     */
    public void onDestroy(Activity activity) {
        if (getSubscription() != null) {
            getSubscription().detachView();
        }
    }

    /**
     * Called when UI resumes.
     */
    public void onResume(Activity context) {
        if (getSubscription() != null) {
            getSubscription().attachView(previewHost);
        }
    }

    /**
     * Record of the current contract, taken from the model on each call.
     */
    public Record getRecord() {
        return context.getRecord();
    }

    /**
     * Hook for subclasses to handle specific subscription setup.
     */
    public void onSubscribe() {
    }

    /**
     * Price from the model, returned as the amount.
     */
    public Double getAmount() {
        return context.getPrice();
    }

    /**
     * Hook for subscription events.
     */
    public void onSubscriptionEvent(OrderRequestController.SelectionState event) {
    }

    /**
     * Attaches the preview host to the subscription.
     */
    public final void updateSubscriptionView() {
        // Expects subscription to be set; startSubscription posts this only after creating the
        // controller.
        subscription.attachView(previewHost);
    }

    public void onAlgoListUpdated() {
    }

    /**
     * Hook for algorithm updates.
     */
    public void onAlgoUpdated() {
    }

    /**
     * Null until startSubscription has run.
     */
    public Long getOrderId(){
        return orderId;
    }

    public String getAccountId() {
        return context.getText2();
    }

    /**
     * Null flag1 counts as false; the same flag adds CLS to request flags and is sent as a boolean
     * with each rules request.
     */
    public boolean isAlgoEnabled() {
        return MessageUtils.boolOrDefault(context.getFlag1(),false);
    }

    public boolean isCashEnabled() {
        return MessageUtils.boolOrDefault(context.getFlag2(),false);
    }

    public void startSubscription(Long orderId, boolean force) {
        // Only the first call creates the controller; later calls are ignored, even with a
        // different orderId or force.
        if (subscription == null) {
            this.orderId = orderId;
            subscription = new OrderRequestController(context.getUserInterface(), this.orderId, this::onSubscriptionEvent);
            // The view is attached on the UI thread, so it may happen after onSubscribe and the
            // request below.
            ui.postToUi(this::updateSubscriptionView);
            onSubscribe();
            // While the UI is inactive no request is sent here; onResume only reattaches the view.
            if (ui.isActive()) {
                // A request is forced when the controller already holds an order or the caller
                // asks for it; the non-short-circuit | evaluates both sides.
                boolean currentForce = subscription.getOrder().hasOrder() | force;
                subscription.request(currentForce);
            }
        }
    }

    /**
     * Null when no request controller exists yet.
     */
    public OrderSubscription getSubscriptionRules() {
        OrderRequestController subscription = getSubscription();
        return subscription != null ? subscription.getOrder() : null;
    }

    public void requestRulesWithPresets(final Record record,
                                        final char orderChar,
                                        final OrderRulesType type,
                                        final JSONObject presets,
                                        final IntFlags flags) {
        sendRulesRequest(record, orderChar, type, presets, flags, false);
    }

    public void requestSecondaryRules(OrderRulesType type, JSONObject presets) {
        // Non-secondary types and null presets are logged with a stack trace and dropped.
        // Secondary requests send null market-data flags, unlike default requests, which send
        // flagsRequest.
        if (!OrderRulesType.secondary(type)) {
            log.err("OrderSubscription invalid non secondary request type! " + type, new Exception());
            return;
        }
        if (presets == null) {
            log.err("OrderSubscription null secondary presets JSON! ", new Exception());
            return;
        }
        requestRulesWithPresets(getRecord(), getChar(), type, presets, null);
    }

    public void requestRulesIfNeeded(final Record record, final char orderChar,
                                     final OrderRulesType orderRulesType) {
        // hasActiveSubscription returns false in this class, so unless a subclass overrides it,
        // this always requests rules.
        if (subscription == null || !hasActiveSubscription()) {
            requestRulesDefault(record, orderChar, orderRulesType);
        }
    }

    public void requestRulesDefault(final Record record, final char orderChar, final OrderRulesType type) {
        requestRulesWithPresets(record, orderChar, type, null, flagsRequest);
    }

    public void requestInitialRules() {
        // Only activates the primary progress state; it does not call sendRulesRequest itself.
        requestRulesForType(OrderRulesType.INITIAL);
    }

    public void requestRulesWithWait(final Record record,
                                     final char orderChar,
                                     final OrderRulesType type,
                                     final boolean wait) {
        // With wait true, sendRulesRequest skips activating the progress state.
        sendRulesRequest(record, orderChar, type, null, flagsRequest, wait);
    }


    public void sendRulesRequest(final Record record,
                                 final char orderChar,
                                 final OrderRulesType type,
                                 final JSONObject presets,
                                 final IntFlags flags,
                                 final boolean wait) {
        // A null type is logged and nothing is sent; no progress state is activated.
        if (type == null) {
            log.err("Order rules request type is null! Cannot request order rules.");
            return;
        }
        final String conidEx = record.conidEx();
        // Shows primary or secondary progress unless the caller asked to wait.
        if(!wait) {
            requestRulesForType(type);
        }
        // The previous rules request id and algo request key are forwarded to the dispatcher
        // before a new id replaces requestId.
        getOrdersManager().forwardToDispatcher(requestId);
        getOrdersManager().forwardToDispatcher(requestKey);

        final OrderSubscription order = subscription != null ? subscription.getOrder() : null;
        final boolean hasSubscription = hasActiveSubscription();
        // An order counts as editable only with an active subscription, a held order, and
        // isNotEditable false; in this class hasActiveSubscription is false, so this is false,
        // orderType is null and no MOD flag is sent.
        final boolean hasEditableOrder = hasSubscription && order != null && order.hasOrder() && !order.isNotEditable();
        final String orderType = (hasSubscription && order != null && hasEditableOrder) ? order.orderType() : null;
        // The order id is sent only with an active subscription; otherwise the request carries
        // null.
        final Long localOrderId = hasSubscription ? getOrderId() : null;
        log.log(String.format(
                "Requesting rules for conidEx=%s, ordid=%s, hasStatusAndEditable=%s, orderType=%s",
                conidEx, localOrderId, hasEditableOrder, orderType), true);

        // The request carries conidEx, the order char, the FG flags JSON (null after a
        // JSONException), the market data flags, flag1 as a Boolean, the order id and the order
        // type.
        requestId = getOrdersManager().sendOrderOnce(new OrderRulesParams(conidEx,
                        orderChar,
                        buildRequestFlags(type, presets, hasEditableOrder),
                        flags,
                        Boolean.valueOf(MessageUtils.boolOrDefault(context.getFlag1(),false)),
                        localOrderId,
                        orderType,
                        null),
                new OrderRulesCallback() {

                    @Override
                    public void onRulesReceived(final OrderRulesResponse response) {
                        postRulesResponse(response, type, conidEx, orderChar, record);
                    }

                    @Override
                    public void onError(final String reason) {
                        // The id is cleared before the hooks run, so a later resetRequestState
                        // does not forward an id that has already failed.
                        setRequestId(BaseOrderSubscriptionLogic.this, null);
                        log.warning("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + reason);
                        // onRulesFailed runs before showRulesError, which may close the screen.
                        onRulesFailed();
                        showRulesError(type, reason);
                    }
                }
        );
    }

    public OrderEntryCallbacks2 getPreviewHostInstance() {
        return previewHost;
    }

    public void setPreviewHost(OrderEntryCallbacks2 host) {
        previewHost = host;
    }

    public OrderRequestController getSubscription() {
        return subscription;
    }

    /**
     * Subclasses can override this; the base answer of false affects requestRulesIfNeeded and
     * sendRulesRequest.
     */
    public boolean hasActiveSubscription (){
        return false;
    }

    /**
     * Secondary types show the secondary dialog; all other types, including INITIAL, show the
     * primary progress link.
     */
    public void requestRulesForType(OrderRulesType type) {
        if(!OrderRulesType.secondary(type)) {
            primaryRules.activate();
        } else {
            secondaryRules.activate();
        }
    }

    public void resetRequestState() {
        // Uses the same Control singleton that getOrdersManager returns.
        Control ordersManager = Control.getInstance();
        ordersManager.forwardToDispatcher(requestId);
        ordersManager.forwardToDispatcher(requestKey);
        requestId = null;
        requestKey = null;
        // Also forwards and clears any pending preview id, so the next preview request is not
        // ignored.
        previewAction.clearPendingPreview();
        onRulesReset();
    }

    /**
     * Hook: the rules request state was reset (resetRequestState).
     */
    public void onRulesReset() {
    }

    public char getChar() {
        return orderChar;
    }

    public void setChar(char orderChar) {
        this.orderChar = orderChar;
    }


    /**
     * Only the preview is dropped, and customReport stays. The next PreviewAction run sends a new
     * request, and requestCostReport skips the save while orderPreview is null.
     */
    public void clearPreview(){
        orderPreview = null;
    }

    /**
     * Sets the contract descriptor, then fetches its params; fetchCostReport stores the returned
     * key in requestKey.
     */
    public final void applyRecordToCostReport(final Record record) {
        CostReportAction.setReportType(costReportAction, record.contractDescriptor());
        CostReportAction.refreshCostReport(costReportAction);
    }

    /**
     * The record's sec type is stored as saveUrl; sendCostReport passes the descriptor, saveUrl
     * and order key to the algo parameter request.
     */
    public void startCostReport(Record record, String ordid) {
        CostReportAction.setReportType(costReportAction, record.contractDescriptor());
        CostReportAction.setOrderKey(costReportAction, ordid);
        CostReportAction.setSaveUrl(costReportAction, record.secType());
        costReportAction.sendCostReport();
    }

    public final void refreshDisplay(final OrderRulesType type) {
        OrderSubscription newSubscriptionData = getSubscriptionRules();
        // Progress is cleared only once rules are cached or the subscription holds an order;
        // otherwise the state stays active and nothing is notified.
        if (getCurrentOrderRules() != null || (newSubscriptionData != null && newSubscriptionData.hasOrder())) {
            if (!OrderRulesType.secondary(type)) {
                ui.clearStateAndNotify(primaryRules);
            } else {
                ui.clearStateAndNotify(secondaryRules);
            }
            ui.notifyStateChanged();
        }
    }

    public void postInitialRulesUpdate() {
        postRulesUpdate(OrderRulesType.INITIAL);
    }

    /**
     * Posts the display refresh to the worker.
     */
    public void postRulesUpdate(final OrderRulesType type) {
        final Runnable runnable = () -> refreshDisplay(type);

        // When no worker exists, the refresh is dropped without a log.
        final WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
        if (worker != null) {
            worker.post(runnable);
        }
    }

    public void showQuantityRulesDialog() {
        // Expects orderRules to be set, since it is dereferenced without a check; the dialog
        // appears only when the quantity rules carry an error.
        final MuniCompliance limitRules = getCurrentOrderRules().getQuantityRules();
        if (limitRules != null && limitRules.getError() != null) {
            new FinishDialog().activate();
        }
    }

    public void requestPreviewIfNeeded(OrderDisplayModel orderStatus) {
        // The status reference is read only when the status has a source.
        final Object orderStatus2 = orderStatus != null && orderStatus.hasSource() ? orderStatus.getReference() : null;
        // Skips the preview when a status is present with a blank description and either no
        // reference or a reference that OrderStatus.orderDone accepts. A null status, or one with
        // a description, always leads to a preview.
        if (orderStatus != null && !CoreUtils.isNotBlank(orderStatus.getDescription()) && (orderStatus2 == null || OrderStatus.orderDone(orderStatus2.toString()))) {
            log.log(String.format("ignored to request Order preview since order status is '%s'", orderStatus2), true);
            return;
        }
        previewAction.activate();
    }



    /**
     * Attaches the cost report data to the order and sends it.
     */
    public final void saveCostReport(final Order order, final OrderSubmitCallback submitCallback) {
        // Cancelled first so a pending timeout cannot start a second save path once the order is
        // on its way.
        cancelCostReportTimer();
        int flags = costReportStats.combinedFlags();
        // The combined stat flags go into the order priority only when they are not positive, as
        // CoreUtils.isZeroOrMaxInt judges.
        if (!CoreUtils.isZeroOrMaxInt(flags)) {
            order.setPriority(flags);
            log.log(" reporting costReportStats:" + costReportStats, true);
        }
        // The UI's EU cost report, when present, takes precedence over the one from the preview.
        JSONObject value = customReport;
        if (ui.getEuCostReport() != null) {
            value = ui.getEuCostReport();
        }
        if (value != null) {
            JSONObject data = null;
            try {
                // A report without a "data" object logs the JSONException and passes null to
                // loadMetadata.
                data = value.getJSONObject("data");
            } catch (JSONException e) {
                log.err(e);
            }
            order.loadMetadata(data);
        }
        // The returned id is registered with the UI as a pending order.
        final String submittedId = getOrdersManager().sendOrderRequest(order, submitCallback);
        ui.addPendingOrderId(submittedId);
    }

    public void emitEmptyPreview() {
        // A fresh empty response tells the host there is no preview data to show.
        getPreviewHostInstance().onOrderPreviewData(new OrderPreviewRequest.OrderPreviewResponse());
    }

    /**
     * Request EU cost report.
     */
    public void requestCostReport(final Order order, final OrderSubmitCallback submitCallback) {
        // The fields are read into locals once, so both checks and the later request use the same
        // values.
        OrderPreviewRequest.OrderPreviewResponse orderPreview = this.orderPreview;
        JSONObject customReport = this.customReport;
        // Without a preview and its report, no save is attempted and the order is sent at once.
        if (orderPreview == null || customReport == null) {
            saveCostReport(order, submitCallback);
            return;
        }

        cancelCostReportTimer();

        // Both outcomes go on to saveCostReport on the UI or platform thread, so the order is sent
        // either way; only the stats counter differs.
        final ICostReportCallback report = new CostReportSaveCallback(new StringCallback() {
            @Override
            public void onResult(final Object result) {
                handleSuccess((String) result);
            }

            @Override
            public void onFailure(final String message) {
                BaseUIUtil.runOnUiOrPlatform(()-> handleSaveFailed(order, submitCallback));
            }
            public void handleSuccess(final String result) {
                BaseUIUtil.runOnUiOrPlatform(()-> handleSaved(order, submitCallback));
            }

            private void handleSaved(final Order order, final OrderSubmitCallback submitCallback) {
                getStats().addSaveInvoked();
                saveCostReport(order, submitCallback);
            }

            private void handleSaveFailed(final Order order, final OrderSubmitCallback submitCallback) {
                getStats().addSaveFailed();
                saveCostReport(order, submitCallback);
            }
        });
        // Timeout in seconds from the preview (2 by default), capped at 10.
        timeoutTimer = new Timer();
        // For example, a sequence of 5 gives 5000 ms, 30 gives 10000 ms, and a null sequence gives
        // 2000 ms.
        int resPerSec = MessageUtils.intOrDefault(orderPreview.getSequence(), 2);
        final int limit = Math.min(resPerSec, 10);
        final int timeoutMillis = limit * 1000;
        // TimerTask runs on the Timer's own thread, so onTimeout is posted to the UI or platform
        // thread.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BaseUIUtil.runOnUiOrPlatform(()->onTimeout(report, timeoutMillis));
            }

            private void onTimeout(final ICostReportCallback report, final int timeoutMillis) {
                getStats().addSaveFailedByTimeout();
                // On timeout, report.onError forwards the failure to the save callback, if the
                // HTTP save has started, or else to the delegate. CostSaveRestCallback's completed flag ensures only one of
                // timeout or HTTP result gets through.
                cancelCostTimerFor(BaseOrderSubscriptionLogic.this);
                report.onError(String.format("Cost report timeout(%s ms)", timeoutMillis));
            }
        }, timeoutMillis);
        // The report request uses the record's sec type and the SAVE type; its reply reaches
        // CostReportSaveCallback.onSuccess or onError.
        OrderUtils.requestCostReportByType(getRecord().secType(), customReport, ICostReportCallback.CostReportType.SAVE, report);
    }

    /**
     * Safe to call repeatedly; a null timer is skipped.
     */
    public final void cancelCostReportTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * The static accessors below read and write this instance's fields for the inner classes and
     * anonymous callbacks.
     */
    public static OrderPreviewRequest.OrderPreviewResponse getOrderPreview(BaseOrderSubscriptionLogic baseOrderSubscriptionLogic) {
        return baseOrderSubscriptionLogic.orderPreview;
    }

    /**
     * Control singleton that sends rules, preview and order requests and takes forwarded ids.
     */
    public static Control getOrdersManager() {
        return Control.getInstance();
    }

    public static void cancelCostTimerFor(BaseOrderSubscriptionLogic baseOrderSubscriptionLogic) {
        baseOrderSubscriptionLogic.cancelCostReportTimer();
    }

    public static OrderRulesResponse getOrderRulesOf(BaseOrderSubscriptionLogic baseOrderSubscriptionLogic) {
        return baseOrderSubscriptionLogic.orderRules;
    }

    public static void setCustomReport(final BaseOrderSubscriptionLogic logic,
                                       final JSONObject jsonObject) {
        logic.customReport = jsonObject;
    }

    public static void setOrderPreview(final BaseOrderSubscriptionLogic logic,
                                       final OrderPreviewRequest.OrderPreviewResponse orderPreview) {
        logic.orderPreview = orderPreview;
    }

    public static void setOrderRulesOf(final BaseOrderSubscriptionLogic logic,
                                       final OrderRulesResponse response) {
        logic.orderRules = response;
    }

    public static void setRequestId(final BaseOrderSubscriptionLogic logic,
                                    final String requestId) {
        logic.requestId = requestId;
    }

    public static void setRequestKey(final BaseOrderSubscriptionLogic logic, final String requestKey) {
        logic.requestKey = requestKey;
    }

    public static OrderEntryCallbacks2 getPreviewHost(BaseOrderSubscriptionLogic baseOrderSubscriptionLogic) {
        return baseOrderSubscriptionLogic.previewHost;
    }

    public static AlgoConfigManager.AlgoParamsCallback getAlgoListener(BaseOrderSubscriptionLogic baseOrderSubscriptionLogic){
        return baseOrderSubscriptionLogic.algoListener;
    }

    public static Collection<AlgoConfig.Algo> getAlgoConfigs(BaseOrderSubscriptionLogic baseOrderSubscriptionLogic){
        return baseOrderSubscriptionLogic.algoConfigs;
    }

    public static char getOrderChar(final BaseOrderSubscriptionLogic logic) {
        return logic.orderChar;
    }

    /**
     * Returns the secondary rules dialog state; the constructor's cancel action deactivates it
     * through this.
     */
    public static ActivityStateHost.ProgressDialogState getRetryAction(final BaseOrderSubscriptionLogic logic) {
        return logic.secondaryRules;
    }

    public static ImpactFlags getCostReportStats(final BaseOrderSubscriptionLogic logic) {
        return logic.costReportStats;
    }

    public static CostReportAction getCostReportAction(final BaseOrderSubscriptionLogic logic) {
        return logic.costReportAction;
    }

    public static void applyRecord(final BaseOrderSubscriptionLogic baseOrderSubscriptionLogic, final Record record) {
        baseOrderSubscriptionLogic.applyRecordToCostReport(record);
    }

    public static void finishCostReport(final BaseOrderSubscriptionLogic baseOrderSubscriptionLogic, final Order order, final OrderSubmitCallback callback) {
        baseOrderSubscriptionLogic.saveCostReport(order, callback);
    }

    /**
     * Progress link for algo parameter requests; both requests activate it, and algoListener
     * clears it when a reply or error arrives.
     */
    public class CostReportAction extends ActivityStateHost.ProgressLinkState {
        public String orderKey;
        public ContractDescriptor reportType;
        public String saveUrl;

        public CostReportAction() {
            // Qualified superclass constructor call: the state is created as an inner instance of
            // ui's state host.
            ui.super();
        }

        public static void setOrderKey(final CostReportAction costReportAction, final String orderKey){
            costReportAction.orderKey = orderKey;
        }
        public static void setReportType(final CostReportAction costReportAction, final ContractDescriptor reportType){
            costReportAction.reportType = reportType;
        }
        public static void setSaveUrl(final CostReportAction costReportAction, final String saveUrl){
            costReportAction.saveUrl = saveUrl;
        }

        public static void refreshCostReport(final CostReportAction costReportAction) {
            costReportAction.fetchCostReport();
        }

        public void sendCostReport() {
            activate();
            // The return value is not kept, unlike fetchCostReport, which stores its key in
            // requestKey so resetRequestState can forward it.
            AlgoConfigManager.getInstance().requestIbAlgoParameters(reportType, saveUrl, orderKey, getAlgoListener(BaseOrderSubscriptionLogic.this));
        }

        public final void fetchCostReport() {
            activate();
            setRequestKey(BaseOrderSubscriptionLogic.this, AlgoConfigManager.getInstance().fetchContractParams(reportType, getAlgoListener(BaseOrderSubscriptionLogic.this)));

        }
    }

    /**
     * GET request with the given headers to the save URL built in
     * CostReportSaveCallback.onSuccess.
     */
    public static class CostSaveHttpTask extends HttpRequestTask {
        public CostSaveHttpTask(final HttpRequester httpRequester, final String requestUrl, final Map headers) {
            super(httpRequester, requestUrl, null, "GET", headers, null);
        }

        @Override
        public String getTag() {
            return "CostSaveOrderHttpTask";
        }
    }

    /**
     * Runs the order preview request; lock guards pendingPreviewId, which is read and written from
     * the UI, callback and reset paths.
     */
    public class PreviewAction extends ActivityStateHost.ImmediateState {
        public PreviewAction() {
            ui.super(true);
        }

        public final Object lock = new Object();
        /**
         * Non-empty while a preview request is in flight; runAction returns early while it is set.
         */
        public String pendingPreviewId;

        public static Object getLock(final PreviewAction action){
            return action.lock;
        }

        public static void setPendingPreviewId(final PreviewAction action, final String pendingPreviewId){
            action.pendingPreviewId = pendingPreviewId;
        }

        public static void onPreviewWithJson(final PreviewAction action, final OrderPreviewRequest.OrderPreviewResponse response, JSONObject json) {
            action.showJsonDialogOnUi(response, json);
        }

        public static void onPreviewNoJson(final PreviewAction action, final OrderPreviewRequest.OrderPreviewResponse response) {
            action.finishPreview(response);
        }

        public static void onJsonEdited(
                final OrderPreviewRequest.OrderPreviewResponse response,
                final EditText editor,
                final Context context,
                final DialogInterface dialog,
                final int button) {
            // The trimmed editor text replaces the response's EU cost report. If it does not
            // parse, the original report is kept and a toast says so.
            try {
                JSONObject edited = new JSONObject(editor.getText().toString().trim());
                response.setEuCostReport(edited);
            } catch (JSONException e) {
                Toast.makeText(context, "Report was not updated. Can't parse JSON", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void runAction() {
            // Sends an order preview request unless one is already pending or a valid preview exists.
            boolean previewInProgress;
            synchronized (lock) {
                // Only the pending check runs under the lock; the id itself is assigned after the
                // order is built.
                boolean noPending = CoreUtils.isEmpty(pendingPreviewId);
                previewInProgress = false;
                if (!noPending) {
                    log.log(String.format("OrderPreview request was ignored since previews [%s] already in progress.",
                            pendingPreviewId), true);
                    return;
                }
            }
            // A valid preview already held is handed to the host instead of sending a new request.
            OrderPreviewRequest.OrderPreviewResponse existingPreview = getOrderPreview(BaseOrderSubscriptionLogic.this);
            if(existingPreview!=null && existingPreview.isValid()){
                log.log("OrderPreview is not requested because it's already present in subscription. Initializing preview with existing response.");
                getPreviewHostInstance().onOrderPreviewData(existingPreview);
                return;
            }
            Order order;
            try {
                // With saved OCA child orders and a host order that is not an OCA secondary, the
                // order is built in that mode and marked reportable.
                if (!OcaManager.getInstance().getSavedChildOrders().isEmpty() && !getPreviewHostInstance().isOCASecondaryOrder()) {
                    previewInProgress = true;
                }

                order = getPreviewHostInstance().createOrderRequest(true, previewInProgress);
                if(previewInProgress){
                    order.setReportable(true);
                }
            } catch (InvalidDataException e) {
                ui.setMessageState(e.getMessage());
                getPreviewHostInstance().onOrderPreviewData(new OrderPreviewRequest.OrderPreviewResponse());
                log.err(String.format("OrderPreview request failed due '%s'", e.getMessage()), e);
                return;
            }

            OrderPreviewRequest previewRequest = new OrderPreviewRequest();
            order.serialize(previewRequest);
            // The serialized request's id becomes pendingPreviewId before sending, so further
            // runAction calls are ignored until it clears.
            pendingPreviewId = FieldTags.REQUEST_ID.get(previewRequest);
            // onSuccess passes the result to the UI and clears the pending id. onFailure reuses it
            // with the reason as the id and a null fail response, then emits an empty preview.
            final String sentId = Control.getInstance().sendMessage(previewRequest, new PreviewCallbackAdapter(new PreviewCallback() {
                @Override
                public void onSuccess(final String orderId, final OrderFailResponse failResponse) {
                    ui.handleOrderMessage(orderId, failResponse, true);
                    synchronized(getLock(PreviewAction.this)) {
                        PreviewAction.setPendingPreviewId(PreviewAction.this, null);
                    }
                    log.err(String.format("OrderPreview request failed due '%s'", orderId));
                }

                @Override
                public void onFailure(final String reason) {
                    onSuccess(reason, null);
                    emitEmptyPreview();
                }

                @Override
                public void onOrderPreviewData(final OrderPreviewRequest.OrderPreviewResponse response) {
                    // Only valid replies are stored and counted; an invalid one still goes on to
                    // the host through finishPreview.
                    if (response.isValid()) {
                        setOrderPreview(BaseOrderSubscriptionLogic.this, response);
                        setCustomReport(BaseOrderSubscriptionLogic.this, response.getEuCostReport());
                        getCostReportStats(BaseOrderSubscriptionLogic.this).addPreviewReceived();
                    }
                    if (Control.isGlobalPaused()) {
                        log.log("OrderPreview data:" + response, true);
                    }
                    JSONObject json = response.getEuCostReport();
                    // In the dialog path the pending id stays set until the dialog is dismissed,
                    // so previews are blocked while it is open.
                    if(json!=null && debugCostReportName.isOn()){
                        onPreviewWithJson(PreviewAction.this,response,json);
                    } else {
                        onPreviewNoJson(PreviewAction.this,response);
                    }
                }
            }));
            // An empty send ID means nothing was sent. The host gets an empty preview, and
            // pendingPreviewId is cleared, so a later preview can be requested.
            if (CoreUtils.isEmpty(sentId)) {
                synchronized (lock) {
                    pendingPreviewId = null;
                }
                getPreviewHostInstance().onOrderPreviewData(new OrderPreviewRequest.OrderPreviewResponse());
                log.log("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }

        public final void showJsonDialogOnUi(OrderPreviewRequest.OrderPreviewResponse response, JSONObject json) {
            BaseUIUtil.runOnUiOrPlatform(() -> showJsonDialog(json, response));
        }

        /**
         * Stores a valid reply, passes it to handlePreviewData, and only then clears the pending
         * id, so a preview request made during handling is ignored.
         */
        public final void finishPreview(OrderPreviewRequest.OrderPreviewResponse response) {
            if (response.isValid()) {
                setOrderPreview(BaseOrderSubscriptionLogic.this, response);
                setCustomReport(BaseOrderSubscriptionLogic.this, response.getEuCostReport());
            }
            if (Control.isGlobalPaused()) {
                log.log("OrderPreview data:" + response, true);
            }
            handlePreviewData(response);
            synchronized (lock) {
                pendingPreviewId = null;
            }
        }

        public final void onJsonDialogDismissed(final OrderPreviewRequest.OrderPreviewResponse response, final DialogInterface dialog) {
            finishPreview(response);
        }

        /**
         * OK parses the edited JSON into the response. Any dismissal, including the one after OK,
         * calls finishPreview, so the edited report reaches customReport only then.
         */
        public final void showJsonDialog(JSONObject json, OrderPreviewRequest.OrderPreviewResponse response) {
            Context context = getPreviewHostInstance().getActivity();
            EditText editor = new EditText(context);
            editor.setText(json.toString());
            new AlertDialog.Builder(context)
                    .setView(editor)
                    .setTitle("EU Cost Report JSON")
                    .setMessage("This JSON will be sent to external service to get PDF")
                    .setPositiveButton("OK", (dialog, btn) -> {
                        onJsonEdited(response, editor, context, dialog, btn);
                    })
                    .setOnDismissListener(dialog -> {
                        onJsonDialogDismissed(response, dialog);
                    })
                    .create()
                    .show();
        }

        public void clearPendingPreview() {
            synchronized (lock) {
                // A pending id is forwarded to the dispatcher before being cleared; a blank one is
                // only cleared.
                if (CoreUtils.isNotBlank(pendingPreviewId)) {
                    getOrdersManager().forwardToDispatcher(pendingPreviewId);
                }
                pendingPreviewId = null;
            }
        }
    }

    /**
     * Reports in two stages: report generation (onSuccess with the report and URLs) and then the
     * HTTP save; settled lets only one outcome from the first stage through to the delegate.
     */
    public static class CostReportSaveCallback implements ICostReportCallback {
        public final StringCallback delegate;

        public CostSaveRestCallback saveCallback;
        /**
         * Set by the first onError or onSuccess that arrives before the save starts; whichever is
         * later is ignored there.
         */
        private final AtomicBoolean settled = new AtomicBoolean(false);

        public CostReportSaveCallback(final StringCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(final String error) {
            // After the save has started, errors go through saveCallback, whose completed flag
            // drops duplicates; before that, only the first error reaches the delegate. The
            // warning is logged in every case.
            if (saveCallback != null) {
                saveCallback.onFailure(error);
            } else if (!settled.getAndSet(true)) {
                delegate.onFailure(error);
            }
            log.warning("cost_report_save failed:" + error);
        }

        @Override
        public void onSuccess(final JSONObject jsonReport, final String reportUrl, final String saveUrl) {
            // If a timeout or error has already settled this callback, the report is dropped and
            // no save starts.
            if (settled.getAndSet(true)) {
                log.warning("cost_report_save ignored report since already failed");
                return;
            }
            final HttpRequester httpRequester = HttpRequester.getInstance();

            final Map<String, String> baseHeaders = new HashMap<>();
            baseHeaders.put("Accept", "application/json");
            baseHeaders.put("Content-Type", "application/json");
            baseHeaders.put("User-Agent", "Mozilla/5.0");

            // The save URL gets a q parameter holding the URL-encoded report URL; for example "a
            // b&c" becomes "a+b%26c". The catch exists because encode(String, String) declares the
            // checked exception; on failure the URL is sent without q.
            final StringBuilder urlBuilder = new StringBuilder(saveUrl);
            try {
                UrlParams.appendParam(urlBuilder, "q", URLEncoder.encode(reportUrl, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                log.err(e);
            }
            log.log("->EuCostSaveOrderHttpTask->" + urlBuilder);

            // This replaces any earlier save callback. onError reports to whichever was created
            // last, and before onSuccess runs there is none, so an early failure goes to the delegate.
            saveCallback = new CostSaveRestCallback(jsonReport, delegate);

            // The task is built from the final URL text and the fixed JSON headers.
            final CostSaveHttpTask task = new CostSaveHttpTask(httpRequester, urlBuilder.toString(), baseHeaders);
            httpRequester.submit(task, saveCallback);
        }
    }

    /**
     * Reports one HTTP save result to the delegate; completed lets only the first of result or
     * failure through.
     */
    public static class CostSaveRestCallback implements StringCallback {
        public final AtomicBoolean completed = new AtomicBoolean(false);
        /**
         * Set at construction, just before the save is submitted; used for the elapsed-time log.
         */
        public final long startTime = System.currentTimeMillis();
        public final JSONObject json;
        public final StringCallback callback;

        public CostSaveRestCallback(final JSONObject jsonReport, final StringCallback callback) {
            json = jsonReport;
            this.callback = callback;
        }

        @Override
        public void onResult(final Object result) {
            // The HTTP result is expected as a byte array.
            onBytes((byte[]) result);
        }

        public void onBytes(final byte[] bytes) {
            logElapsed();
            // Decoded with the platform default charset. completed is set only when the posted
            // success runs on the UI or platform thread, so a failure that arrives first still
            // wins.
            final String text = new String(bytes, Charset.defaultCharset());
            BaseUIUtil.runOnUiOrPlatform(()-> onSucceeded(text));
        }

        private void onSucceeded(final String response) {
            notifySucceeded(response);
            log.log("CostSaveOrderRestCallback succeeded:" + OrderUtils.obfuscateJsonForLog(response), true);
        }

        @Override
        public void onFailure(final String message) {
            logElapsed();
            if (!completed.getAndSet(true)) {
                // Forward to delegate when the request has not been processed before
                callback.onFailure(message);
            } else {
                log.warning("CostSaveOrderRestCallback ignored fail since already processed");
            }
            // The failure and the report JSON are logged even when the failure itself was ignored.
            log.err(String.format("CostSaveOrderRestCallback failed:'%s',\n %s", message, OrderUtils.obfuscateJsonForLog(json.toString())));
        }

        public final void logElapsed() {
            log.log(String.format("CostSaveOrderRestCallback spent %s ms", System.currentTimeMillis() - startTime), true);
        }

        public final void notifySucceeded(final String response) {
            if (!completed.getAndSet(true)) {
                // Forward to delegate when processed for the first time
                callback.onResult(response);
            } else {
                log.warning("CostSaveOrderRestCallback ignored succeeded response since already processed");
            }
        }
    }

    /**
     * Shows the quantity-rules error and cannot be cancelled, so only OK closes it, which also
     * finishes the host activity.
     */
    public class FinishDialog extends ActivityStateHost.DialogState {
        public FinishDialog() {
            ui.super();
        }

        @Override
        public Dialog createDialog() {
            final Context context = getPreviewHostInstance().getActivity();
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            // Null-checked here, unlike showQuantityRulesDialog; without rules the dialog has only
            // the OK button.
            final MuniCompliance limitRules = getCurrentOrderRules() != null ? getCurrentOrderRules().getQuantityRules() : null;
            if (limitRules != null) {
                builder.setMessage(limitRules.getError());
            }
            builder.setPositiveButton(StringIds2.ok, (dialog, i) -> onDismissConfirmed(dialog, i));
            builder.setCancelable(false);
            return builder.create();
        }

        public final void onDismissConfirmed(DialogInterface dialog, int i) {
            Activity context = getPreviewHostInstance().getActivity();
            context.finish();
            // The activity is finished before the state is deactivated.
            deactivate();
        }
    }

    /**
     * Shows a submitted order's result; onSubmitSuccess fills its fields before activating it.
     */
    public class SubmitAction extends ActivityStateHost.ImmediateState {
        public Long orderId;
        public Long fallbackId;
        public String submitMessage;

        public SubmitAction() {
            ui.super(false);
        }

        public static void setSubmitMessage(final SubmitAction action, final String text){
            action.setMessageText(text);
        }

        public static void setOrderIdOverride(final SubmitAction action, final Long orderId){
            action.setSubmitOrderId(orderId);
        }

        public static void setFallbackId(final SubmitAction action, final Long fallbackId){
            action.setLastId(fallbackId);
        }

        @Override
        public void runAction() {
            // Passes the submitted id and fallback id to the onPreviewUpdate hook with submitted
            // set to true.
            onPreviewUpdate(orderId, fallbackId, true);
        }

        @Override
        public void onShow() {
            Activity context = ui.activity();
            // Without an activity nothing happens, and the state is not cleared.
            if (context != null) {
                // The id from startSubscription is preferred; the id given to onSubmitSuccess is
                // used only when that is null.
                Long orderId = getOrderId();
                if (orderId == null){
                    orderId = this.orderId;
                }
                getPreviewHost(BaseOrderSubscriptionLogic.this).onOrderSubmitted(context, orderId, submitMessage);
                // Without a controller or a held order, primary rules progress is activated again;
                // otherwise this state is cleared.
                if ((getSubscription() == null) ||
                        (!getSubscription().getOrder().hasOrder())) {
                    requestInitialRules();
                } else {
                    ui.clearStateAndNotify(this);
                }
            }
        }

        @Override
        public void onHide() {
        }

        public final void setMessageText(final String text) {
            this.submitMessage = text;
        }

        public final void setSubmitOrderId(final Long orderId) {
            this.orderId = orderId;
        }

        public final void setLastId(final Long id){
            fallbackId = id;
        }
    }

    /**
     * Hook called by SubmitAction.runAction; empty here.
     */
    public void onPreviewUpdate(final Long orderId, final Long fallbackId, final boolean submitted) {
    }

    public String getLocalOrderId() {
        // Expects previewHost to be set; it is dereferenced without a check.
        return previewHost.localOrderId();
    }

}
