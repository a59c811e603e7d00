package login;

import app.command.ResponseHandler;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import text.CoreUtils;

/**
 * Handler of the read-only access key messages (type "E", Dispatcher.readOnlyAccessProcessor):
 * passes them to the waiting read-only access request, or reports an error / an unrecognized
 * message to its listener.
 */
public abstract class LoginCommandAdapter implements ResponseHandler {
    private final AsyncAccessListener listener;

    protected LoginCommandAdapter(AsyncAccessListener listener) {
        this.listener = listener;
    }

    public AsyncAccessListener getListener() {
        return listener;
    }

    /** Handles a key message; returns false when the message is not one it knows. */
    protected abstract boolean onAccessKey(ActionContext context);

    @Override
    public void process(ActionContext context) {
        String error = FieldTags.ERROR_TEXT.get(context.getFields());
        if (CoreUtils.isNotEmpty(error)) {
            listener.onError(error);
        } else if (!onAccessKey(context)) {
            listener.onUnrecognized(context.getText());
        }
    }
}
