package utils;

import api.LinkType;
import com.connection.auth2.EncryptedPayload;
import control.LoginTelemetryBase;
import control.LoginTelemetryCallback;
import dialogs.QueueItem;
import app.fyi.FyiConfigFactory;
import login.UserCredentials;
import ssoserver.SsoListener;
import text.Logger;
import app.webapp.WebAppUrlHolder;
import java.util.Map;

/**
 * What the app context gives the code behind AppContextFacade; the app sets its implementation
 * with AppContextFacade.setDelegate.
 */
public interface AxisRange {

    String encodeToken(EncryptedPayload token);

    EncryptedPayload decodeToken(String token);

    CharSequence formatText(String s);

    FyiConfigFactory getPortfolio();

    void connect(SsoListener listener, boolean forceFull);

    void postTask(Runnable task);

    boolean isDemoMode();

    boolean isPaperTrading();

    boolean isPartnerMode();

    boolean isImpactMode();

    boolean checkLogin(UserCredentials credentials);

    boolean isShutdown();

    String lookupSetting(String key);

    void stopService();

    void reportTo(String message, Logger logger);

    LoginTelemetryBase getMainController();

    LoginTelemetryCallback getTradeController();

    LoginTelemetryCallback getQuoteController();

    String resolveName(String s);

    boolean hasPendingUpdates();

    AsyncProcessor getProfile();

    void setProfile(AsyncProcessor profile);

    void startSession(String host, String username, String password, Map headers,
			Map params, StringCallback callback);

    boolean isLoggedIn();

    boolean isConnected();

    boolean isBusy();

    WebAppUrlHolder getTradingAccount();

    String getSessionToken();

    String getCurrentUserId();

    void reset();

    void dispatchCommand(LinkType linkType, String payload);

    void setOnline(boolean online);

    void showMessage(String message);

    void handleEvent(QueueItem event);

    boolean isReady();

    // Build and account modes that AllowedFeatures asks about.
    boolean isNonStandardMode();

    boolean isInternalMode();

    boolean isQualified();

    boolean isSettingsSupported();

    boolean isFxConversionSupported();

    boolean isTaxOptimizerSupported();

}
