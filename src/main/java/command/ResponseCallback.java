package command;

import fix.message.ActionContext;

/**
 * A request handler that takes the reply (dispatch) or the failure text (failWithMessage), as app.command.ApiRequest does.
 */
public interface ResponseCallback {

	void dispatch(ActionContext context);

	void failWithMessage(String error);
}
