/*
 * Forwards one request's outcome to an OrderEventListener: failures become onResult, reset becomes
 * onEnd, and each data message is sorted by its record type field. A message with a non-empty
 * record type becomes an OrderRecord for onOrderStatus; any other message becomes an
 * OrderSubmitMessage for onOrder.
 */
package orders;

import app.command.ApiRequest;

import app.command.CommandFlags;

import fix.tag.FieldTags;

import text.CoreUtils;

import fix.message.ActionContext;

import fix.message.SettingsStore;

public class OrderEventForwarder extends ApiRequest implements CommandFlags {
    public final OrderEventListener listener;

    public OrderEventForwarder(OrderEventListener listener) {
        this.listener = listener;
    }

    @Override public void failWithMessage(String errorText) {
        listener.onResult(errorText, null);
    }

    /**
     * Failures with data carry a parsed fail response; failWithMessage passes null.
     */
    @Override public void onFailure(String errorText, ActionContext data) {
        listener.onResult(errorText, new OrderFailResponse(data));
    }

    @Override public void reset() {
        listener.onEnd();
    }

    @Override public void dispatch(ActionContext data) {
        SettingsStore sst = data.getStore();
        // An absent or empty record type in the message's settings store selects the submit-reply
        // path.
        if (CoreUtils.isNotEmpty(FieldTags.RECORD_TYPE.read(sst))) {
            OrderRecord record = new OrderRecord(data);
            listener.onOrderStatus(record);
        } else {
            OrderSubmitMessage orderResponse = new OrderSubmitMessage(data);
            listener.onOrder(orderResponse);
        }
    }
}
