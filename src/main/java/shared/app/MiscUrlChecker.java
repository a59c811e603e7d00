/*
 * Decides whether a server accepts non-SSL connections by fetching a set of named URLs, then
 * stores the outcome per host and the full response in persistent storage. The two check methods
 * clear the shared running flag and resolve the host. They skip the fetch when a cached result is
 * recent; otherwise they hand an SslCheckCallback to a fetcher. The callback records the nossl
 * flag, saves the response, runs the static postCheckAction, and then runs the caller's runnable
 * at most once. The path-probe variant falls back to the connection variant through the callback's
 * onConnected.
 */
package shared.app;


import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;

import control.Control;

import java.util.Map;

import app.misc.MiscUrls;
import app.misc.MiscUrls.MiscUrlsCallback;

import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.persistent.SslStatusStore;

import text.CoreUtils;
import text.StatusMessage;

import utils.DebugSettings;
import utils.MessageUtils;

import app.webapp.ParsedProperties;

public abstract class MiscUrlChecker {

    /**
     * ENABLED, DISABLED and UNKNOWN are shared instances compared by identity; an instance built
     * through the public constructor is never isEnabled, even with the same label.
     */
    public static class SslStatus {
        public static final SslStatus ENABLED = new SslStatus("NoSsl_ENABLED");
        public static final SslStatus DISABLED = new SslStatus("NoSsl_DISABLED");
        public static final SslStatus UNKNOWN = new SslStatus("NoSsl_UNKNOWN");
        public final String sslStatus;

        public SslStatus(String sslStatus) {
            this.sslStatus = sslStatus;
        }

        /**
         * Maps a stored label back to its shared instance; any other text, including null, gives
         * UNKNOWN.
         */
        public static SslStatus fromLabel(String label) {
            if (ENABLED.toString().equals(label)) {
                return ENABLED;
            } else if (DISABLED.toString().equals(label)) {
                return DISABLED;
            } else {
                return UNKNOWN;
            }
        }

        public static SslStatus fromFlag(Boolean sslStatus) {
            return sslStatus == null ? UNKNOWN : (sslStatus ? ENABLED : DISABLED);
        }

        public boolean isEnabled() {
            return this == ENABLED;
        }

        @Override
        public final String toString() {
            return this.sslStatus;
        }

    }

    public static class SslCheckCallback implements MiscUrlsCallback {

        public final String host;
        public final Runnable successAction;
        public final Runnable failureAction;
        /**
         * Held per callback, so each new check gets a fresh once-only guard.
         */
        private boolean successActionDone;

        public SslCheckCallback(String host, Runnable successAction,
                Runnable failureAction) {
            this.host = host;
            this.successAction = successAction;
            this.failureAction = failureAction;
        }

        @Override
        public void onResponse(Map response) {
            // Only the string "1" under nossl counts as ENABLED; a missing key or any other value
            // gives DISABLED, never UNKNOWN, because the argument is never null.
            final SslStatus sslStatusFlag = SslStatus
                    .fromFlag("1".equals(response.get("nossl")));
            logMessage("SSL status:" + sslStatusFlag + " :" + response);

            recordSslStatus(host, sslStatusFlag);
            getPersistentStore().setMiscUrls(response);

            // Static hook shared by all checks; it runs after each response and before the
            // caller's action.
            if (postCheckAction != null) {
                postCheckAction.run();
            }

            // successAction runs only while no check is flagged running, and at most once. The
            // check methods reset that flag to false before starting.
            runSuccessActionOnce();
        }

        @Override
        public void onClosed() {
            logSslStatus("DONE " + host);
            runSuccessActionOnce();
        }

        private void runSuccessActionOnce() {
            // While sslCheckRunning is true the action is held back; a later onResponse or
            // onClosed on the same callback may still run it.
            if (!isSslCheckRunning() && !successActionDone) {
                successActionDone = true;
                runIfNotNull(successAction);
            }
        }

        @Override
        public void onConnected() {
            // Acts as the fallback; for the path probe it starts the connection-based check with
            // the same host string, force flag and runnable.
            if (failureAction != null) {
                failureAction.run();
            }
        }

    }

    /**
     * Cleared by each check method before it starts; SslCheckCallback holds back the caller's
     * action while it is true.
     */
    public static boolean sslCheckRunning;
    public static Runnable postCheckAction;

    public static boolean isSslCheckRunning() {
        return sslCheckRunning;
    }

    public static void setSslCheckRunning(boolean status) {
        sslCheckRunning = status;
    }

    public static void logDebug(String message) {
        MessageUtils.logWithFlag("AMiscUrls: " + message, true);
    }

    public static void logError(String message, Exception e) {
        MessageUtils.logErrorWithCause("AMiscUrls: " + message, e);
    }

    public static void logMessage(String message) {
        logDebug(message);
    }

    public static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public static void logSslStatus(String message) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Conman SSL:\n");
        if (CoreUtils.isNotEmpty(message)) {
            logBuilder.append("AMiscUrls: ").append(message).append("\n");
        }

        // Appends the stored SSL value and whether the user accepted non-SSL, so each log shows
        // the state after the event.
        logBuilder.append("AMiscUrls: ").append("Conman SSL:")
                .append(getDefaultStore().getConmanSsl()).append("\n")
                .append("AMiscUrls: ").append("Non SSL Accepted:")
                .append(getStoreSettings().getNonSslConnectionAcceptedByUser()).append("\n");
        MessageUtils.logWithFlag(logBuilder.toString(), true);
    }

    public static PersistentStoreApi getDefaultStore() {
        return SharedPersistentStorage.getInstance();
    }

    public static PersistentStoreApi getPersistentStore() {
        return getDefaultStore();
    }

    public static AppConfig getStoreSettings() {
        return AppConfig.INSTANCE;
    }

    public static ConnectionParams lookupConnectionParams(String anotherHostPort) {
        // Starts from the production parameters; a non-empty override replaces the host with the
        // parse result's message and keeps the production port.
        ConnectionParams params = BaseClient.getInstance().getConnectionParams(Environment2.PROD);
        MessageUtils.logDebug(" lookupConnectionParams=" + params);
        if (CoreUtils.isNotEmpty(anotherHostPort)) {
            StatusMessage err = BaseConnectLogic.parseHostPort(anotherHostPort);
            params = new ConnectionParams(null, err.getMessage(), params.getPort(),
                    Control.getInstance().isForceRelogin(), false);
            MessageUtils.logDebug("  lookupConnectionParams'=" + params);
        }
        return params;
    }

    public static void checkSslIfOnline(ParsedProperties properties) {
        if (!DebugSettings.getInstance().isEnabled()) {
            return;
        }

        ConnectionParams params = lookupConnectionParams(null);
        // Records the status from already parsed properties for the production host;
        // postCheckAction still runs, and there is no caller action.
        new SslCheckCallback(params.getHostPort(), null, null).onResponse(properties);
    }

    public static boolean isCheckSkippable(final String host, boolean force,
            Long timeStamp) {

        Map<String, String> miscUrls = getDefaultStore().getMiscUrlsMap();
        logSslStatus("CHECK " + host);

        // A forced check, or a missing or empty URL cache, always fetches again.
        if (force || miscUrls == null || miscUrls.size() <= 0) {
            return false;
        }

        // Seven days is 604,800,000 ms, which fits in an int; for example, a timestamp three days
        // old skips the fetch.
        if (timeStamp != null && (System.currentTimeMillis() - timeStamp) < 7 * 24 * 60 * 60
                * 1000) {
            logDebug("MiscUrl check omitted. Cache valid");
            return true;
        }
        // The Android emulator's address for the host machine also skips the fetch.
        if (host.startsWith("10.0.2.2")) {
            logDebug("MiscUrl check omitted for local dev");
            return true;
        }
        return false;
    }

    public static void checkSslHostPort(String anotherHostPort, boolean force,
            Runnable runnable) {
        checkSslWithConnection(anotherHostPort, force, runnable);
    }

    public static void checkSslWithConnection(String anotherHostPort, boolean force,
            Runnable runnable) {
        logDebug("checkConmanSSL() anotherHostPort=" + anotherHostPort);
        sslCheckRunning = false;

        ConnectionParams params = lookupConnectionParams(anotherHostPort);
        String host = params.getHostPort();
        SslStatusStore.SslStatusEntry conmanSslEntry = getDefaultStore().getConmanSslEntry(host);
        // The cache age comes from this host's SSL entry; the path-probe variant uses the global
        // URL update time instead.
        Long timeStamp = conmanSslEntry != null ? Long.valueOf(conmanSslEntry.getTimestamp()) : null;
        // When the fetch is skipped, the caller's runnable runs synchronously before returning.
        if (isCheckSkippable(host, force, timeStamp)) {
            runIfNotNull(runnable);
            return;
        }

        try {
            MiscUrls.getInstance().connect(params,
                    new SslCheckCallback(host, runnable, null));
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runIfNotNull(runnable);
        }
    }

    public static void checkSslWithPathProbe(String anotherHostPort, boolean force,
            Runnable runnable) {
        logDebug("checkConmanSSL() anotherHostPort=" + anotherHostPort);
        sslCheckRunning = false;
        String host = lookupConnectionParams(anotherHostPort).getHostPort();

        final Long timeStamp = getStoreSettings().getMiscUrlsUpdateTime();
        if (isCheckSkippable(host, force, timeStamp)) {
            runIfNotNull(runnable);
            return;
        }

        try {
            // Requests these named URLs; the nossl entry carries the flag that the callback reads.
            MiscUrlsApi.fetchMiscUrls(
                    new SslCheckCallback(host, runnable,
                            () -> checkSslHostPort(anotherHostPort, force,
                                    runnable)),
                    "whyib", "sign_up",
                    "pass_reset", "pass_reset_dir", "promo", "faq_tag", "demo",
                    "log_upload", "continue_application", "ibroker_auth", "nossl");
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runIfNotNull(runnable);
        }
    }

    public static void recordSslStatus(final String host, final SslStatus sslStatus) {
        // Confirming SSL clears any earlier user acceptance of non-SSL; DISABLED and UNKNOWN leave
        // it unchanged.
        if (sslStatus.isEnabled()) {
            getStoreSettings().setNonSslConnectionAcceptedByUser(false);
        }
        // Stamped with the current time, which checkSslWithConnection later reads as this host's
        // cache age.
        getDefaultStore().addConmanSslEntry(System.currentTimeMillis(), host, sslStatus);
        logSslStatus("ON STATUS " + host + ", status=" + sslStatus);
    }

}
