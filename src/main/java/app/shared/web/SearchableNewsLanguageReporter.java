/*
 * Reports the app's current language to the news search service and retries after a failure.
 * sendLanguageReport builds a JSON body holding a one-element "dtws_lang" array with the app
 * language tag and posts it through the SSO request manager, and LanguageReportCallback handles
 * the reply. On success the callback saves the tag as the default news language and stops
 * retrying. On failure, if retry was requested, it schedules a RetryTask in a timer kept in the
 * shared retryTimerRef, and the re-sends pass retry=false so they never schedule timers of their
 * own.
 */
package app.shared.web;

import app.config.AppServices;

import app.network.DelegatingCallback;
import app.network.ServiceRequestBase;

import app.shared.activity.login.LanguageManager;

import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import cqe.HttpRequestExecutorProvider;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import text.Logger;

import utils.BaseLogger;
import utils.DelayedTask;
import utils.StringCallback;

public abstract class SearchableNewsLanguageReporter {

    public static final Logger remoteApi          =    new BaseLogger("SearchableNewsRemoteAPI");
    /**
     * At most one retry timer is tracked, and a newly scheduled one replaces the reference and
     * cancels the previous timer.
     */
    public static final AtomicReference<DelayedTask> retryTimerRef = new AtomicReference<>();

    public static Logger getRemoteApi() {
        return remoteApi;
    }

    public static AtomicReference<DelayedTask> getRetryTimerRef() {
        return retryTimerRef;
    }

    /**
     * The retry flag decides whether a failure of this request schedules the ten-minute retry
     * timer.
     */
    public static void reportLanguages(final String serverBaseURL, boolean retry) {
        sendLanguageReport(serverBaseURL, retry);
    }

    public static void stopRetry() {
        cancelRetryTimer();
    }

    public static void cancelRetryTimer() {
        DelayedTask retryTimer = retryTimerRef.getAndSet(null);
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    /**
     * Cancels a pending retry and sends the news languages to the server
     *
     * @param baseUrl REST api base url
     */
    public static void resetAndReport(final String baseUrl) {
        cancelRetryTimer();
        sendLanguageReport(baseUrl, true);
    }

    /**
     * Only JSON construction errors are caught here and logged; when one occurs, nothing is sent.
     */
    public static void sendLanguageReport(String baseUrl, boolean retry) {
        try{
            Hashtable<String, String> headers   = new Hashtable<>();
            headers.put("Content-Type", "application/json");

            JSONObject root = new JSONObject();
            JSONArray languages = new JSONArray();

            languages.put(LanguageManager.getAppLanguageTag());
            root.put( "dtws_lang", languages);


            // baseUrl is joined to the path with no separator, so it is expected to end with a
            // slash.
            RestWebAppSsoParamsMgr.executeRequest(AppServices.getInstance().getServices(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, new ServiceRequestBase("SearchableNewsLanguageReportRequest",
                    baseUrl + "tws.proxy/news2/mysearches/default", headers, root.toString(),
                    new DelegatingCallback(new LanguageReportCallback(baseUrl, retry)),
                    HttpRequestExecutorProvider.RequestType.NEWS2_LANGUAGES) {
                @Override
                public String getTag() {
                    return "SearchableNewsRemoteAPI";
                }
            });
        } catch(JSONException ex) {
            remoteApi.err(".reportLanguages: Can't build request body", ex);
        }
    }

    /**
     * Counts its own runs: with maxRetry 3, the first three runs re-send the report and the fourth
     * cancels the timer through stopRetry.
     */
    public static class RetryTask implements Runnable {
        public final Runnable task;
        public final int maxRetry;
        public int retry = 0;

        public RetryTask(Runnable task, int maxRetry) {
            this.task = task;
            this.maxRetry = maxRetry;
        }

        @Override
        public void run() {
            if (retry < maxRetry) {
                retry++;
                remoteApi.log(".TaskWithCounter.run: Retry number: " + retry);
                task.run();
            } else {
                stopRetry();
            }
        }
    }

    public static class LanguageReportCallback implements StringCallback {
        public final String baseUrl;
        public final boolean retry;

        public LanguageReportCallback(String baseUrl, boolean retry) {
            this.baseUrl  = baseUrl;
            this.retry    = retry;
        }

        /**
         * Re-sends with retry=false, so a failing retry logs the error but does not replace the
         * running timer.
         */
        private void retryReport() {
            reportLanguages(baseUrl, false);
        }

        @Override
        public void onFailure(String error) {
            remoteApi.err(".LanguageRequestCallback.fail: Language report for searchable news failed: " + error);
            if(retry) {
                remoteApi.log(".LanguageRequestCallback.fail: retry to report languages in 10 minutes...");
                // Both timing arguments are 10 * 60000 = 600000 ms, the ten minutes logged above.
                // The new timer is swapped into the reference first and the old one is cancelled
                // afterwards, which leaves at most one timer referenced.
                DelayedTask previousTimer = getRetryTimerRef().getAndSet(DelayedTask.schedule("SearchableNewsRetryTimer", 10 * 60000, 10 * 60000, new RetryTask(this::retryReport, 3)));
                if (previousTimer != null) {
                    previousTimer.cancel();
                }
            }
        }

        @Override
        public void onResult(Object result) {
            onDone((String) result);
        }

        /**
         * Stores the current language tag rather than anything parsed from the response, and skips
         * the store when no user storage exists yet; stopRetry then cancels any pending retry
         * timer.
         */
        public void onDone(final String response) {
            PersistentSettingsApi storage = UserPersistentStorage.getInstance();
            if (storage != null) {
                storage.setNews2DefaultLanguage(LanguageManager.getAppLanguageTag());
            }
            remoteApi.log(".LanguageRequestCallback.done: Language report for searchable news completed");
            if (remoteApi.extLogEnabled()) {
                remoteApi.log(".LanguageRequestCallback.done: Response: " + response);
            }
            stopRetry();
        }
    }
}
