/*
 * Runs the login work that follows the connection. run() requests Impact settings when needed,
 * migrates watchlists, clears time series and resumes pending PDF chart work. It then either
 * completes at once or waits for the cloud watchlist sync to call back through LoginStepCallback.
 * Completion is always posted to the worker thread. There completeLogin records a paid login,
 * marks the session completed, updates progress and starts homepage preload and Impact setup,
 * while news loading waits until features are ready. Both run and completeLogin do nothing if the
 * auth processor is missing.
 */
package app.client;

import account.Account;

import control.AllowedFeatures;
import control.Control;

import history.TimeSeriesManager;

import pdf.chart.PdfManager;

import sab.gt.activity.melneno.restapiwebapp.lens.LensStatesManager;
import sab.gt.app.TwsApp;
import shared.app.WorkerThreadManager;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import app.user.WatchlistUtils;

import utils.FeaturesHelper;

/**
 * Login step run after the connection is established; completes the login
 * once the watchlists are in sync.
 */
public class LoginStepTask implements Runnable {
    /**
     * Shared login state; every static LoginSubscription helper used here takes this instance.
     */
    private final LoginSubscription loginSubscription;

    public LoginStepTask(LoginSubscription loginSubscription) {
        this.loginSubscription = loginSubscription;
    }

    /**
     * Called through FeaturesHelper.whenReady, so news loading starts only once features are
     * ready, not directly when login completes.
     */
    public final void postLoginInit() {
        LoginSubscription.startNewsLoad(loginSubscription);
    }

    public final void completeLogin() {
        // Checked again because completeLogin runs later on the worker thread; if the auth
        // processor has gone missing by then, none of the completion steps run.
        if (LoginSubscription.isAuthProcessorMissing(loginSubscription)) {
            return;
        }

        PdfManager pdfManager = PdfManager.getInstance();
        if (pdfManager != null) {
            pdfManager.resumePending();
        }

        if (LoginSubscription.getSessionOf(loginSubscription).isPaidLogin()) {
            AppConfig appConfig = LoginSubscription.getStorage();
            // The flag is written only on the first paid login; later paid logins find it already
            // true and skip the write.
            if (!appConfig.getPaidWasLogged()) {
                appConfig.setPaidWasLogged(true);
            }
        }

        // The session is marked completed before the progress update and the post-login loads
        // below, so these steps see a completed login.
        LoginSubscription.getSessionOf(loginSubscription).markLoginCompleted();

        LoginSubscription.ProgressDialogState.postUpdateOf(LoginSubscription.getProgressStateOf(loginSubscription));

        FeaturesHelper.getInstance().whenReady(this::postLoginInit);

        LoginSubscription.startPreloadHomepage(loginSubscription);

        LoginSubscription.startImpactSetup(loginSubscription);
        LoginSubscription.loadImpactUserInfoOf(loginSubscription);
    }

    public final void scheduleCompletion() {
        // completeLogin always runs on the worker thread, whichever thread calls this, whether
        // run() itself or the sync callback.
        WorkerThreadManager.postToWorker(this::completeLogin);
    }

    @Override
    public void run() {
        if (LoginSubscription.isAuthProcessorMissing(loginSubscription)) {
            return;
        }

        final Control control = Control.getInstance();

        // Impact settings are requested only on a secure reconnect in an internal-only build; with
        // no current account, only an error is logged and login continues.
        if (control.isSecureReconnect() && AllowedFeatures.isInternalOnlyBuild()) {
            Account currentAccount = control.getCurrentAccount();
            if (currentAccount != null) {
                LensStatesManager.getInstance().requestImpactSettings(TwsApp.getInstance(), currentAccount.getId());
            } else {
                loginSubscription.getLogger().err(".onLoginImp step2Task. Can't request for Impact settings. Account is null");
            }
        }

        WatchlistUtils.migrateWatchlists();

        TimeSeriesManager timeSeriesManager = LoginSubscription.getControl().getTimeSeries();
        if (timeSeriesManager != null) {
            timeSeriesManager.clearAll();
        }

        // An open PDF chart screen loads what it waited for (its delayed contract request, its flags).
        PdfManager pdfChart = PdfManager.getInstance();
        if (pdfChart != null) {
            pdfChart.resumePending();
        }

        // The completion only posts completeLogin to the worker, so even the immediate path below
        // does not finish login on this thread.
        final Runnable completion = this::scheduleCompletion;

        // Without stored settings or with a pending cloud sync, complete only after the sync
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        // A null storage also takes the sync path. Only stored settings that report no pending CCP
        // sync let completion run immediately.
        if (storage != null && !storage.needsCcpSync()) {
            completion.run();
        } else {
            // The same callback goes to the watchlist fetch listener and to the scanner update,
            // and scheduleCheck is called on it. Login completes only when performSync runs the
            // completion.
            WatchlistToCcpStorageMgr.CcpListsSync callback = new LoginStepCallback(this, completion);
            WatchlistToCcpStorageMgr.getWatchlistFromFenleMex(WatchlistToCcpStorageMgr.createSyncListener(callback));
            WatchlistToCcpStorageMgr.updateScannersInFenleMex(callback);
            callback.scheduleCheck();
        }

        // This runs on both paths and does not wait for completion. On the immediate path
        // completeLogin is only queued, so this reset can happen before it.
        if (AllowedFeatures.isChartTimeZoneEnabled()) {
            LoginSubscription.resetPersistentState(loginSubscription);
        }
    }
}
