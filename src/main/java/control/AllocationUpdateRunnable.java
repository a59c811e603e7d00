/*
 * Applies a full allocation snapshot received after login by merging it into the control's
 * allocation holder. If the current account is found again and its type is allowed, it cancels the
 * pending logon task and finishes logon at once. Otherwise it notifies account listeners and logs
 * the merged holder.
 */
package control;

import account.Account;
import account.AllocationDataHolder;

import utils.MessageUtils;

public class AllocationUpdateRunnable implements Runnable {
	private final LoginSessionHandler handler;
	private final AllocationDataHolder holder;

	public AllocationUpdateRunnable(LoginSessionHandler handler, AllocationDataHolder holder) {
		this.handler = handler;
		this.holder = holder;
	}

	public void run() {
		// An empty snapshot is logged and dropped, so nothing is merged or notified.
		if (MessageUtils.isEmptyCollection(holder.getAllocationHolders())) {
			Control.getLogger(handler.control).err("Control.onFaAllocationUpdate: empty allocation.");
			return;
		}
		Control.getAllocationHolderOf(handler.control).mergeFrom(holder);
		Account account = Control.getCurrentAccountOf(handler.control);
		// The current account is looked up again by its display name; a miss skips straight to the
		// notification.
		Account currentAccount = account != null ? AllocationDataHolder.findAccountByIdOrName(account.getDisplayName()) : null;
		if (currentAccount != null) {
			boolean toLogin = Control.getAllocationHolderOf(handler.control).isTypeAllowed(currentAccount);
			if (toLogin) {
				if (LoginSessionHandler.getPendingLogonTask(handler) != null) {
					// cancel() is true only if the timer has not yet run the task, so logon
					// completes here once and not also on the timer thread.
					if (LoginSessionHandler.getPendingLogonTask(handler).cancel()) {
						LoginSessionHandler.getPendingLogonTask(handler).completeLogon();
						return;
					}
				}
            } else {
				Control.getLogger(handler.control).err("Control/onAccountsUpdate(...) - Previously selected account [" + account + "] arrived, but not allowed to select.");
			}
		}

		Control.notifyAccountsLogoutOf(handler.control);
		Control.getLogger(handler.control).log("Control.onFaAllocationUpdate:" + Control.getAllocationHolderOf(handler.control), true);
	}
}
