package alerts;

import app.command.CommandFlags;
import command.ResponseCallback;
import fix.message.ActionContext;

/**
 * Wraps an AlertsListener so it can be passed as a command callback.
 */
public class AlertListenerWrapper extends AlertsCommand implements CommandFlags, ResponseCallback
{
    /**
     * Receives every failure and success routed through this wrapper.
     */
    public final AlertsListener listener;

    public AlertListenerWrapper(AlertsListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    public void failWithMessage(String error)
    {
        // The error text is passed through unchanged, and no AlertResponse is built.
        listener.onFailure(error);
    }

    /*
    * Forward the response to the listener callback as an AlertResponse
    */
    @Override
    public void dispatch(ActionContext ctx)
    {
        listener.onSuccess(new AlertResponse(ctx));
    }
}
