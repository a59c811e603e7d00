/*
 * Adapts the watchlist sync callback to a login step. Whenever performSync is invoked, it runs the
 * completion it was built with and ignores both sync flags.
 */
package app.client;

import app.shared.fenlemex.WatchlistToCcpStorageMgr;

public class LoginStepCallback extends WatchlistToCcpStorageMgr.CcpListsSync {
    public final Runnable completion;
    public final LoginStepTask loginStepTask;

    public LoginStepCallback(LoginStepTask loginStepTask, Runnable completion) {
        this.loginStepTask = loginStepTask;
        this.completion = completion;
    }

    @Override
    public void performSync(boolean cloudListsExist, boolean useCloudMode) {
        completion.run();
    }
}
