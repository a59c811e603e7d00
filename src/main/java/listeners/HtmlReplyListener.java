package listeners;

import feature.fyi.lib.model.HtmlReplyMessage;
import response.ResponseCallback;

/**
 * Listener of an FYI HTML request (FYIEngine.sendHtmlr): the reply, the request's status
 * (onStateChanged, what the engine reports as success) or a failure text.
 */
public interface HtmlReplyListener extends ResponseCallback {

    void onReply(HtmlReplyMessage message);

    void onStateChanged(int state);

    @Override
    default void onSuccess(int status) {
        onStateChanged(status);
    }
}
