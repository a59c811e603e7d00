/*
 * Subscribes through the allocation request manager to global models and to groups profiles, both
 * with a null second argument; it runs on the login thread while logon waits for the previous
 * account.
 */
package control;

import account.AllocationDataRequestManager;

public class ModelsAndGroupsRefresher implements Runnable {
	private final LoginSessionHandler handler;

	public ModelsAndGroupsRefresher(LoginSessionHandler h) {
		this.handler = h;
	}

	public void run() {
        AllocationDataRequestManager requestManager = handler.control.getAllocationHolder().getRequestManager();
        requestManager.subscribeGlobal(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, null);
        requestManager.subscribeGlobal(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, null);
	}
}
