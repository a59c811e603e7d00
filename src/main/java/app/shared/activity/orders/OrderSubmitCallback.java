/*
 * Receives the outcome of an order submission and routes it to the OrderSubscriptionLogic
 * controller. A failure clears the wait state and shows either the server text or a generic
 * failure string. A timeout shows a timeout text, inline or needing acknowledgement depending on
 * network state. A successful submit picks the matching entry from the reply, passes its ids to
 * the controller, saves the account id and updates telemetry. The failure path, the timeout path
 * and the matched-order path all end by refreshing the controller's view.
 */
package app.shared.activity.orders;

import app.compat.AndroidResources;
import app.shared.persistent.UserPersistentStorage;
import app.shared.persistent.PersistentSettingsApi;
import account.Account;
import control.OrderEntryTelemetryManager;
import orders.OrderDisplayModel;
import orders.OrderEventListener;
import orders.OrderFailResponse;
import orders.OrderRecord;
import orders.OrderSubmitMessage;
import res.StringIds2;
import text.CoreUtils;
import utils.AppState;
import utils.MessageUtils;
import utils.NetworkState;
import utils.StringHelper;

import java.util.Collection;
import java.util.Map;

public class OrderSubmitCallback implements OrderEventListener {

    public final OrderSubscriptionLogic controller;

    public OrderSubmitCallback(OrderSubscriptionLogic controller) {
        this.controller = controller;
    }

    @Override public void onResult(String message, OrderFailResponse failed) {
        controller.resetWait();
        MessageUtils.logError("Order submit fail:" + message);
        // A message with no text falls back to the generic ORDER_SUBMIT_FAILED string.
        controller.showMessage(!CoreUtils.hasText(message) ? AndroidResources.getString(StringIds2.ORDER_SUBMIT_FAILED) : message, failed);
        controller.refreshView();
    }

	@Override public void onEnd() {
		MessageUtils.logError("Order submit fail on timeout");
		NetworkState networkState = AppState.networkState;
		// On a live, stable connection the timeout is shown as a message state; while disconnected
		// or reconnecting it is shown with an acknowledgement instead.
		if (networkState.isConnected() && !networkState.isReconnecting())
			controller.setMessageState(AndroidResources.getString(StringIds2.ORDER_SUBMIT_TIMEOUT));
		else
			controller.showMessageWithAck(AndroidResources.getString(StringIds2.ORDER_SUBMIT_TIMEOUT));
		controller.refreshView();
	}

    /** The order request timed out (the order listener's onTimeout): the submit timeout is shown. */
    public void notifyTimeout() {
        onEnd();
    }

    @Override public void onOrder(OrderSubmitMessage message) {

        Map<String, Object> warnings = message.getWarnings();
        String requestId = message.getRequestId();

        String requestPath = controller.localOrderId();
        OrderDisplayModel state = controller.getOrderState();

        Long orderId = null;
        Long parentId = null;
        String resultOrderRef = null;
        Collection<OrderSubmitMessage.OrderEntry> orderEntries = message.getOrderEntries();

        // With a local request id and a current order, the reply's entries are searched for this
        // order; otherwise the message's top-level ids are used.
        if (requestPath != null && state != null) {
            boolean simpleState = !(state instanceof OrderDisplayModel.OrderDisplayAdapter);
            OrderSubmitMessage.OrderEntry entry = orderEntries.stream().filter(item ->
                isMatchingItem(simpleState, requestPath, state, item))
            .findFirst().orElse(null);
            // When no entry matches, the method stops here, and nothing is applied, persisted,
            // refreshed or sent to telemetry.
            if (entry == null)
                return; // can't match order
            orderId = entry.getOrderId();
            parentId = entry.getParentOrderId();
            resultOrderRef = entry.getOrderRef();
        } else {
            orderId = message.getOrderId();
            parentId = message.getParentOrderId();
            resultOrderRef = message.getOrderRef();
        }

        // A warnings map, even an empty one, goes through onOrderResult together with the order
        // reference; when there are no warnings, only the ids are applied.
        if (warnings != null) {
            if (MessageUtils.isExtLogEnabled())
                MessageUtils.logDebug(StringHelper.concat(" warnings: ", warnings));
            controller.onOrderResult(warnings, orderId, parentId, requestId, resultOrderRef);
        } else {
            controller.applyOrderStatus(orderId, parentId, requestId);
        }
        controller.refreshView();

		persistAccount();
        OrderEntryTelemetryManager.INSTANCE.updateAccount(requestId);
        OrderEntryTelemetryManager.INSTANCE.submit();
    }

    public static boolean isMatchingItem(boolean simpleState, String requestPath, OrderDisplayModel state, OrderSubmitMessage.OrderEntry s) {
        // Because && binds tighter than ||, a local-id match counts only for a plain model, while
        // an order-id match counts for any model.
        return simpleState && CoreUtils.stringsEqual(s.getLocalOrderId(), requestPath) ||
        CoreUtils.objectsEqual(s.getOrderId(), state.orderId());
    }

    @Override public void onOrderStatus(OrderRecord order) {
        controller.showOrderMessage(order);
		persistAccount();
    }

	public void fail(String message) {
		onResult(message, null);
	}

	public final void persistAccount() {
		// The account id is stored only when cost reports are supported and both the storage and
		// the account exist.
		if (controller.supportsCostReport()) {
			PersistentSettingsApi settings = UserPersistentStorage.getInstance();
			if (settings != null) {
				Account a = controller.getAccount();
				if (a != null)
					settings.setAccountId(a.getAccountId());
			}
		}
	}

    public void forwardSuccess(Map<String, Object> warnings, Long orderId, Long parentOrderId, String orderRequestId, String resultOrderRef) {
		controller.onOrderResult(warnings, orderId, parentOrderId, orderRequestId, resultOrderRef);
	}
}
