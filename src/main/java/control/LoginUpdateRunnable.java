/*
 * Applies an incremental allocation update from the message context straight to the control's
 * allocation holder, then notifies account listeners.
 */
package control;

import fix.message.ActionContext;

public class LoginUpdateRunnable implements Runnable {
	private final LoginSessionHandler handler;
	private final ActionContext context;

	public LoginUpdateRunnable(LoginSessionHandler handler, ActionContext context) {
		this.handler = handler;
		this.context = context;
	}

	public void run() {
		Control.getAllocationHolderOf(handler.control).applyUpdate(context);
		Control.notifyAccountsLogoutOf(handler.control);
	}
}
