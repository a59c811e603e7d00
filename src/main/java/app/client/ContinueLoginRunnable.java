/*
 * Finishes the deferred login chain on the worker thread. The client, credentials and environment
 * come from the LoginTask, and the session and redirect flag from the DeferredConnect.
 */
package app.client;

/**
 * Hands the captured login inputs to Client.continueLogin.
 */
public class ContinueLoginRunnable implements Runnable {
    public final DeferredConnect deferred;

    public ContinueLoginRunnable(DeferredConnect deferredConnect) {
        this.deferred = deferredConnect;
    }

    @Override
    public void run() {
        DeferredConnect deferredConnect = this.deferred;
        LoginTask loginTask = deferredConnect.loginTask;
        Client.continueLoginOn(loginTask.client, deferredConnect.session, loginTask.login, loginTask.environment, deferredConnect.redirectDisabled);
    }
}
