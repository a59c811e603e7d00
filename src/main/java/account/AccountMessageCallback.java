/*
 * Receives an error text or a response context from AccountResponseHandler.
 */
package account;

import fix.message.ActionContext;

public interface AccountMessageCallback
{
    void onError(String error);

    void onMessage(ActionContext response);
}
