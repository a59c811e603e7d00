/*
 * Adapts request outcomes to an OrderStatusCallback. Failures go to onError and reset goes to
 * onTimeout. A reply is parsed into an OrderStatus2, filled by OrderFields, then passed to
 * onResponse. handleIfMatches lets a caller test whether a reply belongs to this handler's order.
 */
package orders;

import java.util.Map;

import app.command.ApiRequest;
import text.CoreUtils;
import fix.message.ActionContext;

public class OrderResponseCallback extends ApiRequest {

    public final OrderStatusCallback handler;
    public final boolean retryable;

    public OrderResponseCallback(OrderStatusCallback handler, boolean isNewOrderSingle) {
        this.handler = handler;
        retryable = isNewOrderSingle;
    }

    @Override
    public void failWithMessage(String error) {
        this.handler.onError(error);
    }

    @Override
    public void reset() {
        this.handler.onTimeout();
    }

    @Override
    public void dispatch(ActionContext payload) {
        OrderStatus2 status = new OrderStatus2(payload);
        OrderFields.populateOrder(payload, status);
        this.handler.onResponse(status);
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * True when the reply's order id equals the handler's. Warnings are forwarded only when
     * present and non-empty, and a match without warnings still returns true.
     */
    public boolean handleIfMatches(ActionContext payload) {
        OrderSubmitMessage response = new OrderSubmitMessage(payload);
        if (CoreUtils.objectsEqual(this.handler.orderId(), response.getOrderId())) {
            Map warnings = response.getWarnings();
            if (warnings != null && warnings.size() > 0) {
                this.handler.onStatus(
                    warnings,
                    response.getOrderId(),
                    response.getParentOrderId(),
                    response.getRequestId(),
                    response.getOrderRef()
                );
            }

            return true;
        }
        return false;
    }
}
