/*
 * Bridges an ApiRequest to a MessageCallback: each dispatched reply is wrapped at once in a
 * MessageResult, and a failure message passes straight through to onFail.
 */
package rentenex;

import fix.message.ActionContext;
import app.command.ApiRequest;
import app.command.CommandFlags;

public class MessageCallbackAdapter extends ApiRequest implements CommandFlags {
    public final MessageCallback listener;

    public MessageCallbackAdapter(MessageCallback listener) {
        this.listener = listener;
    }

    @Override
    public void dispatch(ActionContext result) {
        listener.onMessage(new MessageResult(result));
    }

    @Override
    public void failWithMessage(String msg) {
        listener.onFail(msg);
    }
}
