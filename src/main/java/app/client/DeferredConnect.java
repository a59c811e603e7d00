/*
 * Runs after LoginTask's SSL probe and makes Client.continueLogin run on the worker thread. It
 * calls ContinueLoginRunnable directly when already on that thread and posts it otherwise. The
 * session and redirect flag are fixed at construction.
 */
package app.client;

import shared.app.WorkerThreadManager;

import session.UserSession;

public class DeferredConnect implements Runnable {
    public final LoginTask loginTask;
    public final boolean redirectDisabled;
    public final UserSession session;

    public DeferredConnect(LoginTask loginTask, UserSession session, boolean redirectDisabled) {
        this.loginTask = loginTask;
        this.session = session;
        this.redirectDisabled = redirectDisabled;
    }

    @Override
    public void run() {
        Runnable task = new ContinueLoginRunnable(this);
        if (WorkerThreadManager.getWorker().isCurrentThread()) {
            task.run();
        } else {
            WorkerThreadManager.getWorker().post(task);
        }
    }
}
