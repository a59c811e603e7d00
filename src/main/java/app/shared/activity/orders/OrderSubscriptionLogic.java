/*
 * Drives the dialogs an order screen shows around a submit: server warnings, plain messages, order
 * messages whose buttons resubmit, a CQE report for a rejected order, and an hourglass-guarded
 * cost-report preview saved as a PDF. Results arrive from Control and CqeManager callbacks. Each
 * result is stored in one of several ActivityStateHost states and made current with show(), and
 * notifyStateChanged lets the host rebuild the dialog. Much of this work is posted to the
 * WorkerThreadManager worker or through BaseTwsPlatform.post. Subclasses supply the view refresh,
 * the order update, the status display, the record and account used for CQE, and the preview
 * order. Local order ids returned by resubmits are collected and handed to the dispatcher when the
 * state stops.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import account.Account;

import callback.RequestCallback;

import app.compat.AndroidResources;

import control.AllowedFeatures;
import control.Control;
import control.LogoffReason;
import control.Record;

import app.dialogs.HtmlMessageDialog;
import app.dialogs.SelectionDialog;

import fix.tag.FieldTags;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Consumer;

import messages.InvalidDataException;

import app.net.CqeManager;
import app.net.ServiceResponse;

import orders.Order;
import orders.OrderDisplayModel;
import orders.OrderFailResponse;
import orders.OrderRecord;
import orders.OrderRulesType;
import orders.OrderSubmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

import impact.state.OrderPreviewRequest;
import impact.state.PreviewCallback;
import impact.state.PreviewCallbackAdapter;

import res.LayoutIds;
import res.StringIds2;

import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import shared.app.BaseTwsPlatform;
import shared.app.LogoutHelper;
import shared.app.WorkerThreadManager;
import sab.gt.shared.orders.OrderStatus;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringCallback;
import utils.StringHelper;
import utils.StringVector;

/**
 * <p>Base logic for order screens: order warnings, generic messages, order
 * messages with common actions, order CQE and the EU cost report preview.</p>
 * <p>The class contains internal states: WarningsState, MessageState and
 * CqeState.</p>
 * <p>Sub-classes must implement refreshView, requestOrderUpdate,
 * applyOrderStatus and clearFailedOrderState.</p>
 *
 * @see ActivityStateHost
 */
public abstract class OrderSubscriptionLogic extends StatefulActivityHolder {
    /**
     * Local state handling order warnings.
     */
    public final WarningsState warningsState = new WarningsState();

    /**
     * Local state handling generic messages.
     */
    public final ActivityStateHost.MessageDialogState messageState = new ActivityStateHost.MessageDialogState();

    /**
     * Local CQE message state.
     */
    public final CqeState cqeState = new CqeState();

    /**
     * Local state handling order messages.
     */
    public final MessageState orderMessageState = new MessageState();

    /**
     * Local state handling hour-glass.
     */
    public final ActivityStateHost.ProgressDialogState waitState = new ActivityStateHost.ProgressDialogState(false);

    /**
     * Local order ids dispatched from the order message dialogs.
     */
    public final Set pendingOrderIds = new ConcurrentSkipListSet<>();

    /**
     * Passed to Control.submitOrderRequest and to every order-message dialog as the submit
     * listener, so replies to resubmitted orders reach this logic.
     */
    public final OrderSubmitCallback orderUi = new OrderSubmitCallback(this);
    /**
     * Cancelable hourglass for the cost-report preview. Its cancel task dismisses the state and
     * notifies the host. Once it is cancelled, it is no longer current, so the preview callback
     * sees that and drops the late response.
     */
    public final ActivityStateHost.ProgressDialogState loadingState = new ActivityStateHost.ProgressDialogState(true,
            () -> {
                this.loadingState.dismiss();
                notifyStateChanged();
            });

    /**
     * A flag that is only set and read through the accessors below; nothing in this class branches
     * on it.
     */
    public boolean pendingPreview;
    /**
     * Last cost report from a preview response. It is reset to null when each response is handled,
     * so a failed response never leaves an older report behind.
     */
    public JSONObject euCostReport;

    /**
     * Constructor.
     *
     * @param key is the subscription key.
     */
    public OrderSubscriptionLogic(final BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * No dedicated state handler; the states declared here are used directly.
     */
    @Override
    public ActivityStateHandler createStateHandler() {
        return null;
    }

    /**
     * Returns a message handler.
     * @return message handler
     */
    public OrderSubmitCallback getMessenger() {
        return orderUi;
    }

    /**
     * True only when all three arguments are non-null, the response carries a non-empty order id,
     * and CqeManager reports a service for that id. With the default getAccount and getRecord,
     * which return null, this is always false.
     */
    public boolean canRequestCqe(final Account account,
                                 final Record record,
                                 final OrderFailResponse orderData) {
        return orderData != null && account != null && record != null
                && CoreUtils.isNotEmpty(orderData.getOrderId())
                && CqeManager.getManager().isServiceAvailable(orderData.getOrderId());
    }

    /**
     * The record must be non-null and carry a contract, because the contract id is always read.
     * Example: account "A1", errorType "E", secType "STK" and an empty exchange give
     * account_id=A1, order_id=E, sec_type=STK and conid, with no exchange key.
     */
    public final Map buildCqeParams(final String errorType,
                                    final String accountCode,
                                    final Record record) {
        final Map cqeParams = new HashMap<>();
        cqeParams.put("account_id", accountCode);
        // A null errorType leaves the order_id key out instead of storing null.
        if (errorType != null) {
            cqeParams.put("order_id", errorType);
        }
        final String secType = record.getSecType();
        if (CoreUtils.isNotEmpty(secType)) {
            cqeParams.put("sec_type", secType);
        }
        final String exchCode = record.getExchange();
        if (CoreUtils.isNotEmpty(exchCode)) {
            cqeParams.put("exchange", exchCode);
        }
        cqeParams.put("conid", String.valueOf(record.getContract().getConId()));
        return cqeParams;
    }

    /**
     * Receives callback from order submit event and messages and forwards them to the warnings state.
     *
     * @param warnings contains all order warnings returned from server
     * @param clientId client order id
     * @param orderId executed order id
     * @param status   order status
     * @param errorMsg checked for a failed status
     */
    public void onOrderResult(final Map warnings,
                              final Long clientId,
                              final Long orderId,
                              final String status,
                              final String errorMsg) {
        // A non-failed result first asks the subclass for a forced fetch of the order. Warnings
        // are posted in every case, so a failed order still reaches the warnings state.
        if (!OrderStatus.isFailed(errorMsg)) {
            requestOrderUpdate(clientId, orderId, true);
        }
        warningsState.postUpdate(warnings, clientId, orderId, status, errorMsg);
    }

    /**
     * Remembers a dispatched local order id, forwarded again when the state stops.
     */
    public void addPendingOrderId(final String localId) {
        // Null or empty ids, such as a submit that produced no local id, are not recorded.
        if (CoreUtils.isNotEmpty(localId)) {
            pendingOrderIds.add(localId);
        }
    }

    /**
     * Refreshes the view on the worker thread unless the hour-glass is shown.
     */
    public void refreshIfChanged() {
        // The check runs on the worker at execution time, not when the call is made. A wait state
        // shown in between therefore still suppresses the refresh.
        WorkerThreadManager.getWorker().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentState() != waitState) {
                            refreshView();
                        }
                    }
                }
        );
    }

    /**
     * Dismiss waitState dialog.
     */
    public void resetWait() {
        // Clears the hourglass first, so a refreshIfChanged posted later is no longer blocked,
        // then refreshes on the calling thread.
        clearStateAndNotify(waitState);
        refreshView();
    }

    public void sendCqeRequest(final OrderFailResponse orderData,
                               final Account account,
                               final Record record,
                               final StringCallback cqeCallback) {
        // Both early returns only log; cqeCallback is not called on these paths.
        final Activity activity = activity();
        if (activity == null) {
            logger().err(".requestCqeMessage request failed due activity is null");
            return;
        }
        // The CQE service id is the response's order id, the same value canRequestCqe checked for
        // availability.
        final String cqeServiceId = orderData.getOrderId();
        if (CoreUtils.isEmpty(cqeServiceId)) {
            logger().err(".requestCqeMessage request failed due serviceId is null");
            return;
        }
        // The failure reason fills the errorType slot, so it is sent under the order_id key built
        // by buildCqeParams.
        final Map requestParams = buildCqeParams(orderData.getFailureReason(), account.getAccountId(), record);
        CqeManager.getManager()
                .sendRequest(
                        activity,
                        cqeServiceId,
                        requestParams,
                        null,
                        orderData.getPayload(),
                        cqeCallback);
    }

    /**
     * Default null. Together with getAccount, this makes handleOrderMessage fall back to a plain
     * message unless a subclass supplies both.
     */
    public Record getRecord() {
        return null;
    }

    public Account getAccount() {
        return null;
    }

    public void setPendingPreview(final boolean pending) {
        pendingPreview = pending;
    }

    public boolean isPendingPreview() {
        return pendingPreview;
    }

    /**
     * Updates the view of this instance for this state for asynchronous messages.
     * @see #warningsState
     * @see #messageState
     * @see #waitState
     * @see #orderMessageState
     * @see #cqeState
     */
    public abstract void refreshView();

    /**
     * Requests an update of a specific order.
     *
     * @param clientId   client order id
     * @param orderId    is the order id as assigned by the server
     * @param forceFetch forces a request for the specified order
     */
    public abstract void requestOrderUpdate(final Long clientId,
                                            final Long orderId,
                                            final boolean forceFetch);

    /**
     * Applies then order status to the UI.
     */
    public abstract void applyOrderStatus(final Long clientId, final Long orderId, final String status);

    /**
     * Called by the warnings state when no warnings remain, the error message counts as failed,
     * and no status was given.
     */
    public abstract void clearFailedOrderState();

    /**
     * Default is to allow order entry; subclasses can override.
     */
    public boolean isOrderEntryEnabled() {
        return true;
    }

    /**
     * Method called when order rules are received from the server.
     */
    public void onOrderRules(final OrderRulesType type, final JSONObject rulesJson) {
    }

    /**
     * Default is no local order id.
     */
    public String localOrderId() {
        return null;
    }

    /**
     * Shows a message that runs the finish task when closed.
     * @see #showOrderMessage(OrderRecord)
     * @see #showMessageWithAck(String)
     */
    public void showMessageThenFinish(final String message) {
        // finishTask comes from the base holder and runs when this message is closed.
        messageState.showWith(message, finishTask);
    }

    /**
     * Shows a message; when acknowledged the message state is cleared and the logout helper is called.
     *
     * @see #applyOrderStatus(Long, Long, String)
     * @see #showOrderMessage(OrderRecord)
     * @see #clearFailedOrderState()
     */
    public void showMessageWithAck(final String message) {
        // On acknowledgement the message state is cleared before logout, so the message dialog is
        // not current when the session ends.
        messageState.showWith(message, new Runnable() {
            @Override
            public void run() {
                clearStateAndNotify(messageState);
                LogoutHelper.logout(LogoffReason.MESSAGE_TIMEOUT);
            }
        });
    }

    public void showMessage(String message, OrderFailResponse data) {
        // Not an edit, so the skipsPreviewOnFailure check never suppresses this message.
        handleOrderMessage(message, data, false);
    }

    /**
     * Returns true if the message should not be shown for a failed edit.
     */
    public boolean skipsPreviewOnFailure() {
        // Only consulted when handleOrderMessage is called with isEdit true and no CQE is
        // possible.
        return false;
    }

    /** Whether this order screen offers an order preview; screens without one override this. */
    public boolean supportsOrderPreview() {
        return true;
    }

    /**
     * Shows an order message with its options.
     *
     * @param message the order message
     * @see #showMessageThenFinish(String)
     * @see #showMessageWithAck(String)
     * @see #showMessage(String, OrderFailResponse)
     */
    public void showOrderMessage(final OrderRecord message) {
        // The dialog is built on the worker thread, so it appears asynchronously.
        orderMessageState.processMessage(message);
    }

    public void showMessages(List messages, OrderFailResponse data) {
        // Plain (non-edit) path: the list is joined into one text, then handled like a single
        // message.
        this.joinAndHandle(messages, data, false);
    }

    /** The preview's error messages, shown as one order message (the name the converter calls). */
    public void handleMessages(List errors, OrderFailResponse data) {
        showMessages(errors, data);
    }

    /**
     * Every element must be a String or null: the cast throws for other types, and a null element
     * is appended as "null". A newline goes before each message once the buffer is non-empty.
     * Example: ["a","b"] gives "a\nb"; ["", "b", "c"] gives "b\nc".
     */
    public void joinAndHandle(final List messages, OrderFailResponse data, boolean isEdit) {
        boolean addNewLine = false;
        StringBuilder sb = new StringBuilder();
        for (Object message : messages) {
            if (sb.length() > 0) {
                addNewLine = true;
            }
            if (addNewLine) {
                sb.append("\n");
            }
            sb.append((String) message);
        }
        handleOrderMessage(sb.toString(), data, isEdit);
    }

    public void setMessageState(final String message) {
        // Uses the generic message state, not the CQE one, so the text is shown without a report
        // request.
        this.messageState.showDefault(message);
    }

    /**
     * Shows the warnings of a preview (OrderPreviewResponse.getWarnings: ImpactWarning items) in
     * one message, a line each.
     */
    public void showPreviewWarnings(final List warnings) {
        // Example: an ImpactWarning with text "x" followed by the string "y" gives "x\ny". An
        // empty list still shows a message, with empty text.
        StringBuilder sb = new StringBuilder();
        for (Object warning : warnings) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(warning instanceof OrderPreviewRequest.ImpactWarning
                    ? ((OrderPreviewRequest.ImpactWarning) warning).getText() : String.valueOf(warning));
        }
        this.messageState.showDefault(sb.toString());
    }

    /**
     * Default null; requestCostReportPreview treats null as "no order state" and goes ahead with
     * the request.
     */
    public OrderDisplayModel getOrderState() {
        return null;
    }

    public boolean isWaiting() {
        // Counts as waiting while the hourglass, an order message, or a warning is the current
        // state; messageState, cqeState and loadingState do not count.
        ActivityStateHost.AbstractState state = this.currentState();
        return state == this.waitState || state == this.orderMessageState ||
                state == this.warningsState;
    }

    public Dialog createErrorDialog() {
        // Returns the warnings state's current dialog, which may be null when nothing has been
        // built.
        return this.warningsState.getDialog();
    }

    public Dialog createWarningDialog() {
        // Returns the order-message state's current dialog, which may be null.
        return this.orderMessageState.getDialog();
    }

    /**
     * Default reports no cost-report support.
     */
    public boolean supportsCostReport() {
        return false;
    }

    public void refresh() {
        // Shows the hourglass; submitOrder calls this before resubmitting, and refreshIfChanged
        // skips view refreshes while it stays current.
        waitState.show();
    }

    /**
     * If a CQE report can be requested for the rejected order, shows the CQE dialog and
     * requests the report, otherwise shows the message.
     *
     * @param message       - order warning message
     * @param orderResponse - backend rejection reason
     */
    public void handleOrderMessage(String message,
                                   OrderFailResponse orderResponse,
                                   boolean isEdit) {
        // Account and record come from subclass hooks; both must be non-null for the CQE path.
        final Account account = getAccount();
        final Record data = getRecord();
        if (canRequestCqe(account, data, orderResponse)) {
            // The CQE dialog is shown first with the plain text and a loading view. The report
            // fills it later through updateData, or markDismissed hides the loading on failure.
            this.cqeState.showMessageFor(message, orderResponse);
            this.sendCqeRequest(orderResponse, account, data,
                    new StringCallback() {
                                @Override
                                public void onFailure(String errorMsg) {
                                    // Both outcomes are posted through BaseTwsPlatform.post before
                                    // they touch cqeState, instead of running on the CqeManager
                                    // callback thread.
                                    BaseTwsPlatform.post(() -> applyFailure(errorMsg));
                                }

                                @Override
                                public void onResult(Object data) {
                                    dispatchResult((ServiceResponse) data);
                                }

                                public void dispatchResult(ServiceResponse data) {
                                    BaseTwsPlatform.post(() -> applyResult(data));
                                }

                                public final void applyResult(ServiceResponse data) {
                                    cqeState.updateData(data);
                                }

                                public final void applyFailure(String errorMsg) {
                                    MessageUtils.logError("CQE request fail: " + errorMsg);
                                    cqeState.markDismissed();
                                }
                            }
            );
        } else if (!isEdit || !skipsPreviewOnFailure()) {
            this.setMessageState(message);
        }
    }

    public Order createOrderPreviewRequest() throws InvalidDataException {
        // Default null makes requestCostReportPreview log and return before the hourglass is
        // shown.
        return null;
    }

    /**
     * Sends an order preview request for the EU cost report and requests the report PDF.
     *
     * @see #euCostReport
     * @see #getEuCostReport()
     */
    public void requestCostReportPreview(OrderDisplayModel orderState) {
        // orderStatus is the reference only when an order state with a source exists; otherwise it
        // is null.
        Object orderStatus = orderState == null || !orderState.hasSource()
                ? null : orderState.getReference();
        // Skips the request only when an order state exists, its description is empty, and its
        // status is null or done. Example: an empty description with no source gives a null status
        // and is skipped. A null orderState, or a non-empty description, always goes on to the
        // request.
        if (orderState != null && !CoreUtils.isNotEmpty(orderState.getDescription())
                && (orderStatus == null || OrderStatus.orderDone(orderStatus.toString()))) {
            MessageUtils.logWithFlag(String.format("OrderSubscriptionLogic ignored to request " +
                    "Cost Report Order preview since order status is '%s'", orderStatus), true);
        } else {
            final Order previewOrder;
            try {
                previewOrder = createOrderPreviewRequest();
            } catch (InvalidDataException ide) {
                MessageUtils.logErrorWithCause(String.format("requestOrderPreviewWithIbkrEuCostReport: " +
                                "OrderPreview request failed due '%s'", ide.getMessage()),
                        ide);
                return;
            }
            if (previewOrder == null) {
                MessageUtils.logError("requestOrderPreviewWithIbkrEuCostReport: Could not create order request.");
                return;
            }
            // The hourglass is shown only after a valid preview order exists, so neither early
            // return leaves it on screen.
            this.loadingState.show();
            final OrderPreviewRequest message = new OrderPreviewRequest();
            previewOrder.serialize(message);
            // Tags the preview request so that the reply includes the cost report.
            message.setRequestTag(FieldTags.EU_COST_REPORT.asValue(true));

            final PreviewCallbackAdapter callback = new PreviewCallbackAdapter(new PreviewCallback() {
                @Override
                public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse resp) {
                    // A response that arrives after the hourglass was cancelled or replaced is
                    // dropped without touching euCostReport.
                    if (currentState() != loadingState) {
                        MessageUtils.logError("requestOrderPreviewWithIbkrEuCostReport: hourglass canceled, skip order preview response");
                        return;
                    }
                    // The response is only logged when Control reports a global pause.
                    if (Control.isGlobalPaused()) {
                        MessageUtils.logWithFlag("requestOrderPreviewWithIbkrEuCostReport OrderPreview data:" + resp, true);
                    }
                    euCostReport = null;
                    if (resp.isValid() || AllowedFeatures.s_ibkrUuCostReportSimulation.isEnabled()) {
                        // With the simulation feature on, a built-in report replaces the server's,
                        // even when the response is invalid. If that text fails to parse,
                        // euCostReport stays null and the missing-report branch runs.
                        if (AllowedFeatures.s_ibkrUuCostReportSimulation.isEnabled()) {
                            try {
                                euCostReport = new JSONObject("{\"lang\":\"en\",\"template\":\"EU_COST_OPENING\",\"xmlData\":\"<EUCostReport>\\n  <clientName>ABC Enterprices</clientName>\\n  <accountNumber>U987655</accountNumber>\\n  <accountCurrency>EUR</accountCurrency>\\n  <contractIsin>JE00B1VS3333</contractIsin>\\n  <contractName>PHAG</contractName>\\n  <tradingCurrency>EUR</tradingCurrency>\\n  <direction>LONG</direction>\\n  <orderValueInTrdCcy>32,258</orderValueInTrdCcy>\\n  <investmentInBaseCcy>10,000</investmentInBaseCcy>\\n  <holdingPeriod>5</holdingPeriod>\\n  <totalInvestmentServicesCost value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  <totalFinancialInstrumentCost value=\\\"2.2\\\" percent=\\\"0.02%\\\"/>\\n  <totalThirdPartyPaymentsReceived value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <totalAggregatedCost value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  <ccInvestmentServices>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  </ccInvestmentServices>\\n  <ccCommissions>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <total value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  </ccCommissions>\\n  <ccExchangeFees>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccExchangeFees>\\n  <ccStampTaxes>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccStampTaxes>\\n  <ccFinancingCosts>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <total value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  </ccFinancingCosts>\\n  <ccBorrowFees>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccBorrowFees>\\n  <ccInvstSrvcOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInvstSrvcOther>\\n  <ccFinInstrumentCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccFinInstrumentCost>\\n  <ccSpreadCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccSpreadCost>\\n  <ccMgmtFees>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccMgmtFees>\\n  <ccFinInstrOther>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccFinInstrOther>\\n  <ccAncillaryServices>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncillaryServices>\\n  <ccAncServOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncServOther>\\n  <ccTpartyPayements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccTpartyPayements>\\n  <ccInducements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInducements>\\n  <ccGrandTotal>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"8.66\\\" percent=\\\"0.09%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  </ccGrandTotal>\\n  </EUCostReport>\"}");
                            } catch (JSONException jsone) {
                                MessageUtils.logError("AllowedFeatures.s_ibkrUuCostReportSimulation simulation fail");
                            }
                        } else {
                            euCostReport = resp.getEuCostReport();
                        }
                    }
                    // A missing report clears the hourglass and shows a toast. Otherwise the
                    // hourglass is handed to the PDF requester, which becomes responsible for it.
                    if (euCostReport == null) {
                        MessageUtils.logError("requestOrderPreviewWithIbkrEuCostReport: cannot request pdf " +
                                "because message.euCostReport() is missing");
                        clearStateAndNotify(loadingState);
                        showToastOnUi(AndroidResources.getString(StringIds2.cost_report_missing));
                    } else {
                        final CostReportPdfRequester pdfRequester = new CostReportPdfRequester(
                                OrderSubscriptionLogic.this, loadingState) {
                            @Override
                            public File createPdfFile() {
                                final Record acc = OrderSubscriptionLogic.this.getRecord();
                                // The client id prefix is added only when a record with a
                                // non-empty client id exists. Example: client "C7" at 1234567 ms
                                // gives "C7_cost_impact_1234.pdf"; with no record it gives
                                // "cost_impact_1234.pdf".
                                String clientId = acc != null && CoreUtils.isNotEmpty(acc.getClientId())
                                        ? acc.getClientId() + "_" : "";
                                return new File(
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                        clientId + "cost_impact_" +
                                                System.currentTimeMillis() / 1000L + ".pdf");
                            }
                        };
                        // Hands the report and the file factory to OrderUtils, which requests the
                        // PDF.
                        OrderUtils.requestCostReport(euCostReport, pdfRequester);
                    }
                }

                @Override
                public void onSuccess(String orderId, OrderFailResponse orderData) {
                    // Only logs; this path does not clear the hourglass.
                    MessageUtils.logError(String.format("IBKR Cost Report OrderPreview request failed due '%s'", orderId));
                }

                @Override
                public void onFailure(String errorMsg) {
                    // A failure or timeout is logged both as a failed preview and as a timeout.
                    // The loading state is cleared.
                    clearStateAndNotify(loadingState);
                    // Reuses onSuccess for its log line, passing the error text where an order id
                    // would go.
                    onSuccess(errorMsg, null);
                    MessageUtils.logError(String.format("IBKR Cost Report OrderPreview request timed out. '%s'", errorMsg));
                }
            });
            // The request goes out through Control; the adapter routes the reply to the callbacks
            // above.
            Control.getInstance().sendMessage(message, callback);
        }
    }

    /**
     * Null until a preview response supplies a report, and null again after any response without
     * one.
     */
    public JSONObject getEuCostReport() {
        return this.euCostReport;
    }

    /**
     * Forwards the pending order ids to the dispatcher and forgets them.
     */
    @Override
    public void stopState() {
        // The base stop runs first. Each id collected from resubmits is then forwarded to
        // Control's dispatcher and the set is emptied, so the same id is not forwarded at the next
        // stop.
        super.stopState();
        final Control control = Control.getInstance();
        // The raw set is iterated as Strings; only addPendingOrderId adds to it, and only
        // non-empty Strings.
        this.pendingOrderIds.forEach((Consumer<String>) control::forwardToDispatcher);
        this.pendingOrderIds.clear();
    }

    /**
     * Hook: the subscription is subscribed (again) while the screen's current UI state is {@code state} (null when
     * none): the state is bound to the screen again, so a dialog kept across the resubscribe shows. Presenters
     * (BaseOrderEditPresenter) reset their editors around it.
     */
    public void onPlatformSubscribed(ActivityStateHost.ActivityState state) {
        // With no current state there is nothing to rebind, so the host's states are updated only
        // when one exists.
        if (state != null) {
            updateStates();
        }
    }

    @Override
    public void onSubscribed() {
        super.onSubscribed();
        // The base subscription runs first; the hook then receives whichever state was current
        // when the resubscription happened.
        onPlatformSubscribed(getCurrentState());
    }

    /**
     * Refreshes the order view when run (the presenter's refresh task).
     */
    public class RefreshTask implements ActivityStateHost.ActivityTask {
        /**
         * Refreshes unconditionally, unlike refreshIfChanged, which skips while the hourglass is
         * current.
         */
        @Override
        public void execute() {
            refreshView();
        }
    }

    public class MessageState extends ActivityStateHost.FragmentDialogState {
        /**
         * Set once a new message's dialog is built and cleared in onPrepare. Reporting it as stale
         * makes the host rebuild the dialog once for each new message.
         */
        public boolean m_show;
        /**
         * Built by processMessage; createDialog relies on it having been set before the state is
         * shown.
         */
        public PreviewDialogFactory dialogBuilder;

        @Override
        public boolean isStale() {
            return this.m_show;
        }

        /**
         * Builds the dialog for the order message on the worker thread.
         */
        public final void processMessage(final OrderRecord message) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (MessageUtils.isExtLogEnabled()) {
                        MessageUtils.logDebug(StringHelper.concat4("  msgId=", message.getRuleSets(), ", text: ",
                                message.getSecondaryTags()));
                    }
                    // Whether the message has a description is passed to the factory as its
                    // hasDescription argument; message.isTransmit() is passed separately as its
                    // transmit argument.
                    final boolean transmit = message.hasDescription();
                    final StringVector options = message.getAttachmentString();
                    if (MessageUtils.isExtLogEnabled()) {
                        MessageUtils.logDebug(StringHelper.concat2("   options: ", options));
                    }

                    // A new message resets the dismissed flag, so its dialog is not built as
                    // dismissed from an earlier message.
                    setDismissed(false);
                    dialogBuilder = new PreviewDialogFactory(options.toStringArray(), message.getRuleSets(),
                            message.getSecondaryTags(), message.getExtraTags(), message.getAccountId(),
                            transmit, message.getOrderId(), message.isTransmit(),
                            message.getPrimaryTags());
                    updateDialog();
                    // Set after show(), so the stale flag marks this message's dialog for
                    // rebuilding on the notify that follows.
                    m_show = true;

                    notifyStateChanged();
                }
            };
            WorkerThreadManager.getWorker().post(task);
        }

        /** Shows the state's dialog for the new message (makes the state current). */
        public void updateDialog() {
            show();
        }

        @Override
        public Dialog createDialog() {
            // Returns null when no activity is attached. The factory receives this logic and
            // orderUi so that its buttons can resubmit.
            return activity() == null ? null : this.dialogBuilder.createDialog(OrderSubscriptionLogic.this, activity(),
                    OrderSubscriptionLogic.this.orderUi, isDismissed());
        }

        @Override
        public int getType() {
            // The same value the factory passes to OrderDialogBuilder.createDialog.
            return 13;
        }

        @Override
        public void onPrepare() {
            // Clears the stale mark before the base preparation, so only a later message forces
            // another rebuild.
            m_show = false;
            super.onPrepare();
        }
    }

    /**
     * State handler responsible for receiving order warnings from the server and showing
     * them to the user one by one.
     */
    public class WarningsState extends ActivityStateHost.FragmentDialogState {
        /**
         * Pending warnings keyed by id. Only one is shown at a time, and it is removed once the
         * user answers it.
         */
        public final Map warnings = new HashMap<>();
        /**
         * Detail request callbacks per warning key, kept so that a rebuilt dialog does not send
         * the CQE detail request again.
         */
        public final Map warningDialogs = new HashMap<>();
        public Long orderId;
        public Long clientId;
        public String status;
        public String errorMsg;
        /**
         * Marks the shown warning as answered while others remain; the host then rebuilds the
         * dialog for the next warning.
         */
        public boolean update;

        @Override
        public boolean isStale() {
            return this.update;
        }

        @Override
        public void onPrepare() {
            this.update = false;
            super.onPrepare();
        }

        @Override
        public Dialog createDialog() {
            SelectionDialog dlg = null;
            if (!this.warnings.isEmpty()) {
                // Takes the first key in the HashMap's iteration order, which does not follow
                // arrival order.
                final String key = (String) this.warnings.keySet().iterator().next();
                final OrderSubmitMessage.OrderWarning warning = (OrderSubmitMessage.OrderWarning) this.warnings.get(key);
                final String text = warning.getText();
                RequestCallback requestCallback = null;
                if (MessageUtils.isExtLogEnabled()) {
                    MessageUtils.logDebug(StringHelper.concat4("  Warning[", key, "]: ", text));
                }
                final Activity activity = activity();
                if (activity != null) {
                    // A warning with details sends its CQE request only the first time its dialog
                    // is built. The callback calls refreshDialog when it completes, and later
                    // rebuilds reuse the cached callback.
                    if (warning.hasDetail()) {
                        requestCallback = (RequestCallback) this.warningDialogs.get(key);
                        if (requestCallback == null) {
                            requestCallback = new RequestCallback(this::refreshDialog);
                            this.warningDialogs.put(key, requestCallback);

                            CqeManager.getManager()
                                    .sendRequest(
                                            activity,
                                            warning.getDetail(),
                                            null,
                                            null,
                                            warning.getJson(),
                                            requestCallback);
                        }
                    }

                    // Returns null when there are no warnings or no activity. The warning key is
                    // stored in the dialog so that refreshDialog can find its callback.
                    dlg = new SelectionDialog(
                            activity,
                            16,
                            key, true, isDismissed(),
                            LayoutIds.order_warning, null, warning.hasDetail());
                    dlg.setMessageHtml(BaseUIUtil.htmlToSpanned(text));
                    dlg.setTitle(AndroidResources.getString(StringIds2.warning_title));
                    // Any selection removes this warning; the selected value itself is not used.
                    dlg.setItems(SelectionDialog.entries, null, null, selected ->
                            removeWarning(key, selected));
                    if (warning.hasDetail()) {
                        // Shows the error or the result held by the callback. The same display is
                        // repeated by refreshDialog when the request completes after the dialog is
                        // built.
                        if (requestCallback.hasError()) {
                            dlg.showError();
                        } else {
                            dlg.showResult(requestCallback.getResult());
                        }
                    }
                }
            }
            return dlg;
        }

        @Override
        public int getType() {
            return 16;
        }

        public final void removeWarning(final String warningId, final String value) {
            // Both maps drop the key so that a finished detail request cannot refresh a later
            // dialog.
            this.warnings.remove(warningId);
            this.warningDialogs.remove(warningId);
            setDismissed(false);
            applyWarnings();
        }

        /** Shows the state's dialog for the new warnings (makes the state current). */
        public void updateDialog() {
            show();
        }

        /**
         * Runs when a detail request completes. It does nothing if no dialog is shown, or if the
         * shown dialog's key no longer has a callback.
         */
        public void refreshDialog() {
            Dialog dlg = getDialog();
            if (dlg != null) {
                SelectionDialog selectionDialog = (SelectionDialog) dlg;
                // Warning details taken by warning key.
                RequestCallback requestCallback =
                        (RequestCallback) this.warningDialogs.get(selectionDialog.getKey());
                if (requestCallback != null) {
                    if (requestCallback.hasError()) {
                        selectionDialog.showError();
                    } else {
                        selectionDialog.showResult(requestCallback.getResult());
                    }
                }
            }
        }

        public final void updateWarnings(final String errorMsg,
                                         final Long clientId,
                                         final Long orderId,
                                         final String status,
                                         final Map warnings) {
            // Replaces all previous warnings and cached detail callbacks. The warnings argument
            // must be non-null, since it is copied with putAll.
            this.errorMsg = errorMsg;
            this.clientId = clientId;
            this.orderId = orderId;
            this.status = status;
            this.warnings.clear();
            this.warnings.putAll(warnings);
            this.warningDialogs.clear();
            setDismissed(false);
            // Makes this state current, then notifies the host so the dialog is built for the
            // first warning.
            updateDialog();
            notifyStateChanged();
        }

        public final void applyWarnings() {
            if (this.warnings.isEmpty()) {
                // With no warnings left, a failed error message with an empty status clears the
                // failed order; any other combination applies the stored status. Example: errorMsg
                // failed and status "" gives clearFailedOrderState; status "Filled" gives
                // applyOrderStatus.
                if (OrderStatus.isFailed(this.errorMsg) && CoreUtils.isEmpty(this.status)) {
                    clearFailedOrderState();
                } else {
                    applyOrderStatus(this.clientId, this.orderId, this.status);
                }
            } else {
                this.update = true;
                notifyStateChanged();
            }
        }

        public final void postUpdate(final Map warnings,
                                     final Long clientId,
                                     final Long orderId,
                                     final String status,
                                     final String errorMsg) {
            // Runs on the worker thread so the warnings map and the dialog are replaced on the
            // same thread as the other state updates.
            final Runnable updateTask = () -> updateWarnings(errorMsg, clientId, orderId, status, warnings);
            WorkerThreadManager.getWorker().post(updateTask);
        }
    }

    public class CqeState extends ActivityStateHost.MessageDialogState {
        /**
         * Report from the CQE service; null until it arrives, and reset by each showWith.
         */
        public ServiceResponse cqeData;
        /**
         * Set when the CQE request failed. A dialog rebuilt later then hides its loading view as
         * well.
         */
        public boolean closed;
        public OrderFailResponse orderData;

        @Override
        public Dialog createMessageDialog(final Activity activity,
                                          final String msg, final Runnable updater) {
            // Built from the stored fields, so a dialog recreated by the host shows the same
            // report, or the same closed state, as the one it replaces.
            final HtmlMessageDialog dlg = HtmlMessageDialog
                    .createFromActions(activity, msg, this.cqeData, updater, this.orderData);
            if (closed) {
                dlg.hideLoading();
            }
            return dlg;
        }

        @Override
        public void showWith(String msg, Runnable updater) {
            // A new message drops the previous report and failure, so the new dialog starts in its
            // loading view.
            this.cqeData = null;
            this.closed = false;
            super.showWith(msg, updater);
        }

        /**
         * Records the failure first, then hides the loading view of any dialog that is already
         * shown.
         */
        public void markDismissed() {
            this.closed = true;
            Dialog dlg = this.getDialog();
            if (dlg != null) {
                ((HtmlMessageDialog) dlg).hideLoading();
            }
        }

        public void showMessageFor(final String message, final OrderFailResponse data) {
            // Stored before showDefault so that createMessageDialog can pass the response to the
            // dialog.
            this.orderData = data;
            showDefault(message);
        }

        public void updateData(ServiceResponse data) {
            // Stored for later rebuilds and pushed into the current dialog if one is shown.
            this.cqeData = data;
            Dialog dlg = getDialog();
            if (dlg != null) {
                ((HtmlMessageDialog) dlg).setContent(data);
            }
        }
    }

    /**
     * Dialog builder used by {@link MessageState#createDialog()}.
     */
    public static class PreviewDialogFactory extends OrderDialogBuilder {
        /**
         * Set in createDialog; submitOrder does nothing until createDialog has bound an owner.
         */
        public OrderSubmitCallback orderUi;
        public OrderSubscriptionLogic owner;
        /**
         * Order id carried into each resubmitted OrderRecord.
         */
        public final Long preferredId;

        public PreviewDialogFactory(String[] options,
                                    List ruleSets,
                                    List secondaryTags,
                                    List extraTags,
                                    String accountId,
                                    boolean hasDescription,
                                    Long localId,
                                    boolean transmit,
                                    List primaryTags) {
            // The second builder argument is passed as null and the last as true.
            super(options, null, ruleSets, secondaryTags,
                    extraTags, accountId, hasDescription, transmit, primaryTags, true);
            this.preferredId = localId;
        }

        private void submitOrder(final SelectionDialog dialog, final String buttonText) {
            OrderSubscriptionLogic owner = this.owner;
            if (owner != null) {
                // Shows the hourglass before submitting, which blocks refreshIfChanged until
                // resetWait clears it.
                owner.refresh();
                // The new record combines the dialog title, the preferred id, the chosen button's
                // text, and the flags read from the dialog.
                final OrderRecord msg = new OrderRecord(getTitle(), preferredId, buttonText,
                        flagsFor(dialog));
                final String localId = Control.getInstance().submitOrderRequest(msg, orderUi);
                // Keeps the returned local id so that stopState can forward it to the dispatcher;
                // empty ids are ignored.
                this.owner.addPendingOrderId(localId);
            }
        }

        @Override
        public SelectionDialog.SelectionListener createCallback(SelectionDialog dialog) {
            // Every selection in the dialog resubmits the order with the chosen button's text.
            return selected -> this.submitOrder(dialog, selected);
        }

        public Dialog createDialog(final OrderSubscriptionLogic owner, final Activity activity,
                                   final OrderSubmitCallback orderUi, final boolean dismissed) {
            // Rebinds the owner and callback on each build, so a recreated dialog submits through
            // the current logic.
            this.owner = owner;
            this.orderUi = orderUi;
            return super.createDialog(activity, 13, dismissed);
        }
    }
}
