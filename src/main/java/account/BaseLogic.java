package account;

import fix.message.ActionContext;

/**
 * The unsolicited account messages ("NA", app.misc.Dispatcher: no request id): the server's list of accounts not
 * approved yet (PENDING_ACCOUNT) changed; PendingAccountChangeHandler passes it to Control, which updates the
 * accounts' pending states and tells the account listeners.
 */
public abstract class BaseLogic {

    private BaseLogic() {
    }

    public static void process(ActionContext actionContext) {
        PendingAccountChangeHandler.handlePendingChange(actionContext);
    }
}
