package app.config;

import com.connection.auth2.LoadedTokenDataList;

import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;

import login.UserCredentials;

import session.UserSession;

import app.auth.token.TstAccessController;

import sab.gt.shared.intro.SettingsIntroManager;

import shared.app.HostCallbacks;
import shared.app.ReadOnlyAccessController;

/**
 * Session and login state, credentials, tokens and connection parameters, as exposed to shared
 * code.
 */
public interface SessionController {
    boolean isReady();
    HostCallbacks getHostCallbacks();
    boolean needsAuth();
    void logout();
    void reconnect();
    boolean isPending();
    boolean isActive();
    boolean isBusy();
    boolean isOnline();
    void reportFailure(CommunicationFailure failure);
    void clearState();
    void loginWith(UserCredentials credentials, Environment2 environment);
    ReadOnlyAccessController getReadOnlyAccess();
    boolean isReadOnlyMode();
    void runOnSession(Runnable action);
    boolean isStarted();
    void setStatusMessage(String message);
    void resetState();
    boolean isAuthenticated();
    void setCredentials(UserCredentials credentials);
    void clearCredentials();
    SettingsIntroManager getIntroManager();
    String getUsername();
    ConnectionParams getConnectionParams(Environment2 environment);
    TstAccessController getTstAccessController();
    boolean isTstReady();
    void refreshSession();
    ConnectionParams getCurrentConnectionParams();
    boolean isSessionValid();
    /**
     * expiryTime is stored together with both tokens.
     */
    void storeTokens(String accessToken, String refreshToken, long expiryTime);
    boolean hasTokens();
    UserSession getUserSession();
    boolean hasMatchingToken(LoadedTokenDataList dataList);
    void showError(String message);
    boolean isDebug();
    String getName();
    boolean matches(String name);
    void close();
}
