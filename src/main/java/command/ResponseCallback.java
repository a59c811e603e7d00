package command;

import fix.message.ActionContext;

/**
 * A request handler that takes the reply (dispatch) or the failure text (fail2), as app.command.ApiRequest does.
 */
public interface ResponseCallback {

	void dispatch(ActionContext context);

	void fail2(String error);
}
