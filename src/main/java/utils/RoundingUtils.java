package utils;

import api.LinkType;
import app.fyi.FyiConfigFactory;
import app.webapp.WebAppUrlHolder;
import control.LoginTelemetryBase;
import control.LoginTelemetryCallback;
import com.connection.auth2.EncryptedPayload;
import dialogs.QueueItem;
import java.util.Map;
import login.UserCredentials;
import ssoserver.SsoListener;
import text.Logger;

/**
 * Contract for session, login, URL and queue operations; implementations decide threading and
 * state.
 */
public interface RoundingUtils {
    String getSessionToken();

    boolean isLoggedIn();

    /**
     * The runnable is handed to the main thread rather than run by the caller.
     */
    void postToMainThread(Runnable runnable);

    LoginTelemetryBase getLoginTelemetry();

    boolean isReady();

    boolean canLogin(UserCredentials value);

    AsyncProcessor getAsyncProcessor();

    String decrypt(EncryptedPayload value);

    EncryptedPayload getEncryptedPayload(String username);

    void setAsyncProcessor(AsyncProcessor processor);

    void clear();

    boolean isEnabled();


    String getUrl();

    void registerSsoListener(SsoListener listener, boolean restrictedListener);

    boolean isDebug();

    void setEnabled(boolean flag);

    String resolveUrl(String value);

    /**
     * The result comes back through the callback, not a return value.
     */
    void request(String requestId, String message, String data, Map params, Map headers, StringCallback callback);

    WebAppUrlHolder getWebAppUrlHolder();

    boolean isRunning();

    boolean isSecure();

    void log(String line, Logger logger);

    void setUrl(String url);

    boolean isConnected();

    boolean isRefreshing();

    boolean isAvailable();

    LoginTelemetryCallback getLoginTelemetryCallback();

    void enqueue(QueueItem item);

    void reset();

    FyiConfigFactory getFyiConfigFactory();

    boolean hasPendingWork();

    String getValue(String key);

    LoginTelemetryCallback getLoginCallback();

    CharSequence formatValue(String linkType);

    void openLink(LinkType name, String url);
}
