/*
 * Wraps a pending logon task so its completion can be passed to the login callback executor.
 */
package control;

public class LogonCompleteRunnable implements Runnable {
	private final LoginSessionHandler.LogonTask task;

	public LogonCompleteRunnable(LoginSessionHandler.LogonTask task) {
		this.task = task;
	}

	public void run() {
        task.completeLogon();
	}
}
