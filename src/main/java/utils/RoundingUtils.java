/*
 * Declares an application-wide service contract that mixes login and token state, string
 * encryption and decryption, UI-thread dispatch, telemetry accessors, simulation switches, dialog
 * queueing, web requests and base URL setup. It has no behavior of its own, so each call does
 * whatever the implementing class provides.
 */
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

public interface RoundingUtils {
    String getEncryptedClientName();

    boolean isPrimaryToken();

    void runOnUi(Runnable runnable);

    LoginTelemetryBase getLoginTelemetry();

    boolean isSecondaryToken();

    boolean isFirstTimeUser(UserCredentials value);

    AsyncProcessor getCryptoProvider();

    /**
     * decryptString and encryptString convert between plain strings and EncryptedPayload in
     * opposite directions.
     */
    String decryptString(EncryptedPayload value);

    EncryptedPayload encryptString(String username);

    void setCryptoProvider(AsyncProcessor processor);

    void resetApplicationState();

    boolean isUpgradeToShortTokenHashes();


    String getSimulatedPushProtocol();

    void requestSsoParameters(SsoListener listener, boolean restrictedListener);

    boolean isImpactBuildSimulation();

    void setUpgradeToShortTokenHashes(boolean flag);

    String stripBidiChars(String value);

    /**
     * Returns nothing, so the response arrives only through the StringCallback.
     */
    void sendWebRequest(String requestId, String message, String data, Map<String, String> params, Map<String, Object> headers, StringCallback callback);

    WebAppUrlHolder getWebAppUrlHolder();

    boolean isPartnerBuildSimulation();

    boolean isAlvoNorSimulation();

    void openLoginMessages(String line, Logger logger);

    void setTelemetryUrl(String url);

    boolean isSimulateCcpPwdLogin();

    boolean isTldFailoverEnabled();

    boolean isAccountReady();

    LoginTelemetryCallback getSsoTelemetry();

    void enqueueDialog(QueueItem item);

    void logAbFeatures();

    FyiConfigFactory getFyiConfigFactory();

    boolean hasTaxBasisDeclarationRight();

    String buildSymbolList(String key);

    LoginTelemetryCallback getOauthTelemetry();

    CharSequence bidiWrap(String linkType);

    /**
     * Sets the URL for one LinkType.
     */
    void setBaseUrl(LinkType name, String url);
}
