package account;

import fix.message.ActionContext;

/**
 * Receives the reply to a default account request (DefaultTradeAccountManager): the failure text,
 * or the reply's fields.
 */
public interface AccountCommandProcessor {

    void onFailure(String reason);

    void onSuccess(ActionContext context);
}
