/*
 * Runs a close-all-positions request and its cost-report follow-up for an activity. startRequest
 * stores the message and restarts the progress state timeout, a CloseAllSender; showing that state
 * sends pendingRequest through CloseAllListener, but only while requestInFlight is false. Replies
 * reach CloseAllListener.process, which clears the progress state for every reply except "CL"/"F"
 * and routes the reply on the worker thread. A "CL" reply with "P" finishes the activity, "R"
 * stores the response for an InitialResponseListener activity, and "F" fetches the cost report
 * PDF, while an "R"/"C" reply opens a cost-report selection dialog. Confirming that dialog
 * restarts the progress state and sends a CostReportRequest carrying the chosen value; failures
 * other than "CANCELLED" may show an error dialog.
 */
package app.closeall;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.callbacks.ResponseListener;
import app.command.ApiRequest;
import app.compat.AndroidResources;
import app.contract2.PromptRequest;
import control.Control;
import app.dialogs.CollapsibleDialog;
import app.dialogs.SelectionDialog;
import app.dialogs.SelectionDialog.SelectionListener;
import fix.message.ActionContext;
import app.model.CostReportMessage;
import app.model.OrderMessage;
import res.StringIds2;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.CostReportPdfRequester;
import app.shared.activity.orders.OrderDialogBuilder;
import app.shared.activity.orders.OrderUtils;
import shared.app.WorkerThreadManager;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import utils.TaggedValue;

public class CloseAllPositionsSubscription extends ActivityStateHost {

    /**
     * CloseAllSender.onShow flips this from false to true before sending, so each startRequest
     * sends pendingRequest at most once. startRequest, showError and every "CL" reply other than
     * "P" set it back to false.
     */
    public final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    public final CloseAllListener listener;
    /**
     * Progress state whose showing triggers the send; it is built as a cancelable CloseAllSender
     * with FinishActivityTask as its runnable.
     */
    public final ProgressDialogState timeout;

    public OrderMessage pendingRequest;
    public DialogState dialogState;
    /**
     * Set by storeResponse on a "CL"/"R" reply; while it is non-null, onSubscribe starts no new
     * request.
     */
    public CostReportMessage response;

    /**
     * Only written and read through setBusy and isBusy in this class.
     */
    public boolean busy;

    class FinishActivityTask implements Runnable {
        FinishActivityTask() {
        }

        @Override // java.lang.Runnable
        public void run() {
            // The progress state is cleared before the activity is finished, and the activity is
            // left alone if it is absent or already finishing.
            clearStateAndNotify(timeout);
            Activity activity = activity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public CloseAllPositionsSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.listener = new CloseAllListener();
        this.timeout = new CloseAllSender(this, true, new FinishActivityTask());
    }

    /**
     * These static accessors let CloseAllSender read the listener, the pending request and the
     * in-flight flag, and let CostReportDialogState build the cost action through
     * createCostActionFor.
     */
    public static CloseAllListener getListener(CloseAllPositionsSubscription closeAllPositionsSubscription) {
        return closeAllPositionsSubscription.listener;
    }

    public static DialogState getDialogState(CloseAllPositionsSubscription closeAllPositionsSubscription) {
        return closeAllPositionsSubscription.dialogState;
    }

    public static OrderMessage getPendingRequest(CloseAllPositionsSubscription closeAllPositionsSubscription) {
        return closeAllPositionsSubscription.pendingRequest;
    }

    public static AtomicBoolean getRequestInFlight(CloseAllPositionsSubscription closeAllPositionsSubscription) {
        return closeAllPositionsSubscription.requestInFlight;
    }

    public static ProgressDialogState getTimeout(CloseAllPositionsSubscription closeAllPositionsSubscription) {
        return closeAllPositionsSubscription.timeout;
    }

    public static CostReportAction createCostActionFor(CloseAllPositionsSubscription subscription, PromptRequest promptRequest) {
        return subscription.createCostAction(promptRequest);
    }

    public static void onCostReport(CloseAllPositionsSubscription subscription, ActionContext message) {
        subscription.processCostReportResponse(message);
    }

    public static void onRejected(CloseAllPositionsSubscription subscription, ActionContext message) {
        subscription.storeResponse(message);
    }

    public static void onCloseConfirmed(CloseAllPositionsSubscription subscription) {
        subscription.finishActivity();
    }

    public static void setDialogState(CloseAllPositionsSubscription subscription, DialogState dialogState) {
        subscription.dialogState = dialogState;
    }

    public Dialog createErrorDialog(Activity activity, Bundle bundle) {
        // Reads the text that showError stores under "cap_error_message", using an empty string
        // when the key is absent; 113 is the same id that showError passes to showDialog.
        return new CollapsibleDialog(activity, 113, new TaggedValue(bundle.getString("cap_error_message", "")));
    }

    public SelectionDialog getDialogView() {
        DialogState dialogState = this.dialogState;
        if (dialogState != null) {
            // Returns null when no dialog state exists; otherwise the dialog is cast to
            // SelectionDialog.
            return (SelectionDialog) dialogState.getDialog();
        }
        return null;
    }

    @Override
    public void onSubscribe() {
        // Once a rejection response is stored, subscribing again sends nothing and leaves the
        // stored response in place.
        if (this.response == null) {
            startRequest(OrderMessage.forRequest());
        }
    }

    @Override
    public void onUnsubscribe() {
    }

    public CostReportMessage getResponse() {
        return this.response;
    }

    public void setBusy(boolean b) {
        this.busy = b;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void startRequest(OrderMessage orderMessage) {
        this.pendingRequest = orderMessage;
        // pendingRequest must be set and the flag cleared before startAction, because
        // CloseAllSender.onShow reads both when the progress state shows.
        this.requestInFlight.set(false);
        this.timeout.startAction();
    }

    public final CostReportAction createCostAction(PromptRequest promptRequest) {
        return new CostReportAction(promptRequest);
    }

    public class CloseAllListener extends ApiRequest implements ResponseListener {
        public CloseAllListener() {
        }

        // Enclosing subscription, needed by CostReportDialogState.
        public CloseAllPositionsSubscription getSubscription() {
            return CloseAllPositionsSubscription.this;
        }

        @Override
        public void process(ActionContext message) {
            String type_rc = message.getField(35);
            String subtype_363 = FieldTags.SUB_TYPE.extract(message.getBody());
            // A "CL"/"F" reply keeps the progress state up, because processCostReportResponse goes
            // on using timeout for the PDF request and clears it itself when no report came.
            if (!("CL".equals(type_rc) && "F".equals(subtype_363))) {
                clearStateAndNotify(timeout);
            }
            // The type and subtype are read here, and the routing then runs on the worker thread.
            WorkerThreadManager.getWorker().post(() -> handleMessage(type_rc, subtype_363, message));
        }

        /** Every reply goes through process (it handles the failures itself). */
        @Override
        public void dispatch(ActionContext message) {
            process(message);
        }

        @Override
        public void failWithMessage(String errorMessage) {
            // Clears the progress state, then goes worker thread, subscription post, showError.
            clearStateAndNotify(timeout);
            WorkerThreadManager.getWorker().post(() -> postError(errorMessage));
        }

        public final void handleMessage(String type_rc, String subtype_363, ActionContext message) {
            // For example, a "CL"/"R" reply sets requestInFlight to false and passes the message
            // to storeResponse.
            if ("CL".equals(type_rc)) {
                // The closing reply ("P") leaves the request marked sent: the progress state restarted by the prompt's
                // answer may show only after it, as the screen closes, and must not send the close request again.
                requestInFlight.set("P".equals(subtype_363));
                if ("P".equals(subtype_363)) {
                    onCloseConfirmed(CloseAllPositionsSubscription.this);
                } else if ("R".equals(subtype_363)) {
                    onRejected(CloseAllPositionsSubscription.this, message);
                } else if ("F".equals(subtype_363)) {
                    onCostReport(CloseAllPositionsSubscription.this, message);
                }
            } else if ("R".equals(type_rc) && "C".equals(subtype_363)) {
                Activity activity = CloseAllPositionsSubscription.this.activity();
                if (activity != null) {
                    setDialogState(CloseAllPositionsSubscription.this, new CostReportDialogState(this, message, activity));
                    getDialogState(CloseAllPositionsSubscription.this).startAction();
                }
            }
        }

        public final void postError(String errorMessage) {
            CloseAllPositionsSubscription.this.post(() -> showError(errorMessage));
        }

        public final void showError(String errorMessage) {
            // Clearing the flag lets a later showing of the progress state send the pending
            // request again.
            getRequestInFlight(CloseAllPositionsSubscription.this).set(false);
            Activity activity = CloseAllPositionsSubscription.this.activity();
            // No dialog appears when the activity is absent or finishing, or when the message
            // equals "CANCELLED".
            if (activity != null && !activity.isFinishing() && !CoreUtils.stringsEqual("CANCELLED", errorMessage)) {
                Bundle bundle = new Bundle();
                bundle.putString("cap_error_message", errorMessage);
                activity.showDialog(113, bundle);
            }
        }
    }

    /**
     * A PromptRequest that reports itself as a cost report. The message constructor wraps the
     * incoming prompt for the dialog, and the three-argument constructor carries the chosen value
     * back.
     */
    public static class CostReportRequest extends PromptRequest {
        public CostReportRequest(ActionContext message) {
            super(message);
        }

        public CostReportRequest(String title, String payload, int requestId) {
            super(title, payload, requestId);
        }

        @Override
        public boolean isCostReport() {
            return true;
        }
    }

    public class CostReportAction extends OrderDialogBuilder {
        public CostReportAction(PromptRequest orderMessage) {
            super(orderMessage);
        }

        @Override
        public SelectionListener createCallback(SelectionDialog selectionDialog) {
            return value -> onConfirm(selectionDialog, value);
        }

        public final void onConfirm(SelectionDialog selectionDialog, String value) {
            // requestInFlight is still true from the first send, so restarting timeout shows
            // progress without resending pendingRequest.
            clearStateAndNotify(dialogState);
            timeout.startAction();
            WorkerThreadManager.getWorker().post(() -> sendCostReport(value, selectionDialog));
        }

        public final void sendCostReport(String response, SelectionDialog selectionDialog) {
            // The title comes from this builder, the chosen value is the payload, and the third
            // argument comes from flagsFor on the dialog.
            CostReportRequest request = new CostReportRequest(getTitle(), response, flagsFor(selectionDialog));
            Control.getInstance().sendMessage(request, null);
        }
    }

    /**
     * When a report is present, the progress state stays up and is handed to
     * CostReportPdfRequester. When none is present, it is cleared and a toast shows the server
     * payload, or the fixed missing-report string if the payload is empty.
     */
    public final void processCostReportResponse(ActionContext message) {
        final CostReportMessage costReportMessage = new CostReportMessage(message);
        JSONObject jsonObject = costReportMessage.getEuCostReport();
        if (jsonObject == null) {
            clearStateAndNotify(this.timeout);
            // The server's plain answer (PAYLOAD) comes when it sends no report.
            String cannedResponse = costReportMessage.getPayload();
            if (CoreUtils.isNotEmpty(cannedResponse)) {
                MessageUtils.logError("CloseAllPositionsSubscription.processCostReportResponse: cannot request pdf because message.euCostReport() is missing. Server response: " + cannedResponse);
                showToastOnUi(cannedResponse);
                return;
            }
            MessageUtils.logError("CloseAllPositionsSubscription.processCostReportResponse: cannot request pdf because message.euCostReport() is missing");
            showToastOnUi(AndroidResources.getString(StringIds2.COST_REPORT_MISSING));
            return;
        }
        OrderUtils.requestCostReport(jsonObject, new CostReportPdfRequester(this, this.timeout) {
            @Override
            public File createPdfFile() {
                // The name uses whole seconds since the epoch, for example 1700000000123 ms gives
                // close_all_cost_impact_1700000000.pdf, so two files made in the same second get
                // the same name.
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "close_all_cost_impact_" + (System.currentTimeMillis() / 1000) + ".pdf");
            }
        });
    }

    /**
     * The activity must implement InitialResponseListener; storeResponse checks this before
     * posting.
     */
    public final void deliverInitialResponse(Activity activity) {
        ((InitialResponseListener) activity).processInitialResponse(this.response);
    }

    public final void storeResponse(ActionContext message) {
        // The response is kept even without an activity, so a later onSubscribe sends no new
        // request.
        this.response = new CostReportMessage(message);
        Activity activity = activity();
        if ((activity instanceof InitialResponseListener) && !activity.isFinishing()) {
            activity.runOnUiThread(() -> deliverInitialResponse(activity));
        }
    }

    public final void finishActivity() {
        final Activity activity = activity();
        if (activity != null && !activity.isFinishing()) {
            // handleMessage runs on the worker thread, so finish is posted to the activity's UI
            // thread.
            activity.runOnUiThread(() -> activity.finish());
        }
    }
}
