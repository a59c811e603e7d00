/*
 * Bridges an ApiRequest reply to a ClarificationListener: a failure forwards its message to
 * onFailure, and a reply is wrapped in a ClarificationResponse and passed to onSuccess.
 */
package clarification;

import app.command.ApiRequest;
import fix.message.ActionContext;

public class ClarificationAdapter extends ApiRequest {
    public final ClarificationListener listener;

    public ClarificationAdapter(ClarificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void failWithMessage(String errorMessage) {
        listener.onFailure(errorMessage);
    }

    @Override
    public void dispatch(ActionContext reply) {
        listener.onSuccess(new ClarificationResponse(reply));
    }
}
