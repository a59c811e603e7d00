/*
 * Periodically fetches maintenance notices and reports a short summary message to a single
 * registered callback. start() registers the callback, replays the cached state at once, and
 * schedules a repeating timer. The timer's first run is delayed so fetches stay about three
 * minutes apart across stop/start cycles. Each tick sends a request through GStatHttpRequester.
 * The response handlers hop onto the UI thread before touching the shared notices, userId and
 * callback state, then notify the callback.
 */
package app.shared.activity.login;

import app.config.AppServices;

import android.os.Bundle;

import res.StringIds2;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.util.ThemeUtils;

import utils.CountdownTimer;
import utils.MessageUtils;
import utils.DebugSettings;
import login.UserCredentials;
import control.AllowedFeatures;
import app.compat.AndroidResources;
import text.CoreUtils;

public class MaintenanceManager {
    /**
     * Volatile because it is read on the timer thread in requestNotices but written from other
     * threads. It holds an encrypted value that is decrypted only when the request is built.
     */
    public volatile String userId;
    public static final MaintenanceManager instance = new MaintenanceManager();
    /**
     * null means "no notices"; the parse path never stores an empty array here.
     */
    public JSONArray notices;
    public CountdownTimer timer;
    /**
     * Set when a fetch starts; start() uses it to compute the first delay.
     */
    public long lastFetchTime;
    /**
     * 3 minutes = 180000 ms, used both as the polling period and as the minimum gap before the
     * first fetch.
     */
    public static final long intervalMillis = TimeUnit.MINUTES.toMillis(3);
    public MaintenanceCallback callback;

    public static MaintenanceManager getInstance() {
        return instance;
    }

    /**
     * Zeroing lastFetchTime makes the next start() fetch immediately, because the elapsed time
     * then exceeds the interval.
     */
    public void reset() {
        this.lastFetchTime = 0L;
        this.notices = null;
    }

    /**
     * A null bundle means a fresh creation rather than a restore, so cached notices are dropped
     * only then.
     */
    public void onCreate(Bundle bundle) {
        if (AllowedFeatures.allowMaintenanceNotices() && bundle == null) {
            getInstance().reset();
        }
    }

    /**
     * Stamps the time before sending, so lastFetchTime marks request start whether or not the
     * request succeeds.
     */
    public final void fetchIfStale(LoginListener maintenanceCallbackWrapper) {
        this.lastFetchTime = System.currentTimeMillis();
        requestNotices(maintenanceCallbackWrapper);
    }

    public JSONArray getNotices() {
        return notices;
    }

    /**
     * Two or more notices give the count string, e.g. 3 gives the count message formatted with 3.
     * Otherwise the singular message is used.
     */
    public final String buildMessage(JSONArray jsonArray) {
        return jsonArray.length() > 1
                ? AndroidResources.getFormattedString(StringIds2.maintenance_notices_count, jsonArray.length())
                : AndroidResources.getString(StringIds2.maintenance_notice);
    }

    /**
     * Passes null when there are no notices, which callers take as "hide the notice"; it does
     * nothing after stop() has cleared the callback.
     */
    public final void notifyListener() {
        if (callback != null) {
            String message = notices != null
                    ? buildMessage(notices)
                    : null;
            callback.onNotice(message);
        }
    }

    /**
     * Notifies the callback immediately with cached notices, then replaces any running timer so
     * only one schedule is active.
     */
    public void start(MaintenanceCallback callback) {
        if (!AllowedFeatures.allowMaintenanceNotices()) {
            return;
        }

        this.callback = callback;
        notifyListener();

        if (timer != null) {
            timer.cancel();
        }

        final long diff = System.currentTimeMillis() - lastFetchTime;
        // Example: last fetch 60 s ago gives diff 60000 and an initial delay of 180000 − 60000 =
        // 120000 ms. If more than 180000 ms have passed, or after reset(), the delay is 0.
        long initialDelay = intervalMillis < diff ? 0 : intervalMillis - diff;
        // Network callbacks arrive on the worker thread, so each handler below posts its work to
        // the UI thread before changing shared state.
        final LoginListener listener = new LoginListener() {

            // Clears the user as well, so the next request is sent without a user field.
            private void clearAfterFailure() {
                MaintenanceManager.this.notices = null;
                getInstance().setUserId(null);
                MaintenanceManager.this.notifyListener();
            }

            @Override
            public void onError(String message) {
                BaseTwsPlatform.runOnUiThread(this::clearAfterFailure);
            }

            @Override
            public void onFinished() {
                BaseTwsPlatform.runOnUiThread(this::clearAfterEmptyResponse);
            }

            @Override
            public void onResult(Object o) {
                postResponse((String) o);
            }

            public void postResponse(String message) {
                BaseTwsPlatform.runOnUiThread(() -> parseResponse(message));
            }

            public final void parseResponse(String message) {
                try {
                    JSONArray messages = new JSONArray(message);
                    // An empty array is stored as null so buildMessage never sees a zero length.
                    MaintenanceManager.this.notices = messages.length() == 0 ? null : messages;
                    MaintenanceManager.this.notifyListener();
                } catch (JSONException e) {
                    MessageUtils.logErrorWithCause("GStat maintenance message cannot be parsed. Message: " + message, e);
                    MaintenanceManager.this.notifyListener();
                }
            }

            public final void clearAfterEmptyResponse() {
                MaintenanceManager.this.notices = null;
                getInstance().setUserId(null);
                MaintenanceManager.this.notifyListener();
            }
        };

        timer = CountdownTimer.schedule("Gstat Maintenance Query Timer", initialDelay, intervalMillis, () -> fetchIfStale(listener));
    }

    /**
     * JSON errors are only logged; the request is still sent with whatever fields were added
     * before the error.
     */
    public void requestNotices(LoginListener listener) {
        JSONObject params = new JSONObject();
        try {
            // platform
            params.put("p", DebugSettings.instance().platform());

            // language
            params.put("lang", LanguageManager.getAppLanguageTag());

            // format
            params.put("format", "json");

            // user
            String userId = this.userId;
            // The user is included only while a user id is set; failures and empty responses clear
            // it.
            if (CoreUtils.isNotEmpty(userId)) {
                params.put("user", UserCredentials.decryptField(userId));
            }

            // peer
            params.put("peer", AppConfig.instance.getLastLoginHost());

            // trading type
            params.put("ut", AppConfig.instance.getPaperTrading() ? "paper" : "live");

            // timezone
            params.put("tz", TimeZone.getDefault().getID());

            if (CoreUtils.isNotEmpty("WB_ACCOUNT_ID")) {
                params.put("wb", "WB_ACCOUNT_ID");
            }

            // app theme
            params.put("theme", ThemeUtils.isDarkMode(BaseClient.getInstance().getContext())
                    ? "dark"
                    : "light");

            // type
            params.put("t", "Maintenance");

        } catch (JSONException e) {
            MessageUtils.logError(e.getMessage());
        }

        GStatHttpRequester.getInstance().requestMaintenance(params.toString(), listener);
    }

    /**
     * Notices and lastFetchTime are kept, so a later start() re-reports the cached state and
     * honours the remaining delay. Responses already in flight still update notices but notify
     * nobody.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        callback = null;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public interface MaintenanceCallback {

        void onNotice(String notice);

    }
}
