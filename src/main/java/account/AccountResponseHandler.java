/*
 * Adapts an ApiRequest to an AccountMessageCallback. A response that passes the RESPONSE_TYPE test
 * goes to onMessage, and any other response has its TEXT_FIELD passed to onError. Failures go to
 * onError, and dispatched responses are forwarded to onMessage unchecked.
 */
package account;

import app.command.ApiRequest;

import fix.message.ActionContext;
import fix.tag.FieldTags;

import utils.MessageUtils;

public class AccountResponseHandler extends ApiRequest
{
    public final AccountMessageCallback handler;

    public AccountResponseHandler (AccountMessageCallback handler)
    {
        this.handler = handler;
    }

    @Override
    public void process(ActionContext response)
    {
        // A failed RESPONSE_TYPE test counts as an error, with the message text as the error
        // string.
        if (!FieldTags.RESPONSE_TYPE.test(response.getParsed()))
        {
            String message = FieldTags.TEXT_FIELD.read(response.getParsed());
            handler.onError(message);
        }
        else if (FieldTags.RESPONSE_TYPE.test(response.getParsed()))
        {
            handler.onMessage(response);
        }
        else MessageUtils.logWarning("can't recognize response [" + response +"]");
    }

    @Override
    public void failWithMessage (String error)
    {
        handler.onError ( error );
    }

    @Override
    public void dispatch(ActionContext response)
    {
        handler.onMessage(response);
    }
}
