/*
 * Request that turns the server reply into an AlgoConfig and passes it, or a failure text, to one
 * OrderCallback, then drops that callback so it gets a single delivery.
 */
package orders;

import app.command.ApiRequest;

import fix.message.ActionContext;

public class OnceOrderCallback extends ApiRequest {
    public OrderCallback callback;

    public OnceOrderCallback(OrderCallback callback) {
        this.callback = callback;
    }

    @Override public void failWithMessage(String message) {
        callback.onError(message);
        callback = null;
    }

    @Override public void dispatch(ActionContext data) {
        AlgoConfig orderList = AlgoConfig.fromResponse(data);
        callback.onResult(orderList);
        callback = null;
    }
}
