package webdriver;

/**
 * A message of the web-driven channel sent by the app itself (not by a page): the raw message (JSON with
 * its type "T" and payload "P"), the command type it is filed under and the target that tells apart
 * requests of one type. The replies reach the command built by {@link #command(WebCommandHandler)}.
 */
public final class WebDrivenRequest {

    public final String target;
    public final String message;
    public final String commandType;
    /** True: the request stays registered for further replies; false: it is done with its first reply. */
    public final boolean subscribe;

    private WebDrivenRequest(String target, String message, String commandType, boolean subscribe) {
        this.target = target;
        this.message = message;
        this.commandType = commandType;
        this.subscribe = subscribe;
    }

    public static WebDrivenRequest create(String target, String message, String commandType, boolean subscribe) {
        return new WebDrivenRequest(target, message, commandType, subscribe);
    }

    /** The message as it goes to the server. */
    public TagMessage toMessage() {
        return new TagMessage(message);
    }

    /** The command that takes the replies of this request to the handler. */
    public WebDrivenCommand command(WebCommandHandler handler) {
        return new WebDrivenCommand(handler, target, commandType);
    }
}
