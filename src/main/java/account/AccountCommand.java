package account;

import app.command.ApiRequest;

import fix.message.ActionContext;

/**
 * Reply handler of a default account request: hands a failure or the reply to the processor.
 */
public class AccountCommand extends ApiRequest {
    public final AccountCommandProcessor processor;

    public AccountCommand(AccountCommandProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void failWithMessage(String message) {
        processor.onFailure(message);
    }

    @Override
    public void dispatch(ActionContext context) {
        processor.onSuccess(context);
    }
}
