/*
 * Adapts an API request to an AccountListCallback: a failure message goes to onError, and a
 * dispatched context is wrapped as an AccountSummaryResponse for onAccounts.
 */
package account;

import app.command.ApiRequest;
import fix.message.ActionContext;

public class AccountListenerAdapter extends ApiRequest {
	public final AccountListCallback sink;

	public AccountListenerAdapter(AccountListCallback sink) {
		this.sink = sink;
	}

	@Override
	public void failWithMessage(String message) {
		sink.onError(message);
	}

	@Override
	public void dispatch(ActionContext context) {
		sink.onAccounts(new AccountSummaryResponse(context));
	}
}
