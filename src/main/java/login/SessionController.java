/*
 * Declares what a login session controller offers: queries on connection, session and token state,
 * and the steps of a login from startLogin through finishLogin or cancelLogin. It also covers
 * reconnect, disconnect and clearing the session, timeout and auto-reconnect settings, and reading
 * stored tokens. Its remaining methods are entry points that the auth2 processors, token providers
 * and web app notices call back into, each taking the object that raised the event.
 */
package login;

import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenProvider;
import com.connection.auth2.XYZSessionTokenType;

import app.shared.web.WebAppParams;

import text.HttpError;

public interface SessionController {

    boolean isConnected();

    void onSessionEvent( TokenProvider loader);

    boolean isReady();

    void reconnect();

    boolean isSessionValid();

    boolean isOffline();

    void disconnect();

    boolean isPending();

    void setLoginStage(int loginStage);

    void startMobileAuth(HttpError msg,  MobileAuthParams p);

    void cancelLogin();

    boolean hasPendingRequests();

    void finishLogin();

    void setTimeout( long timeout);

    boolean isTokenExpired();

    XYZSessionTokenType getSessionTokenType();

    void sendMobileAuth(String s,  MobileAuthParams mobileAuthParams);

    boolean isAuthRequired();

    void onAuthStateChanged( BaseBingoProcessor source);

    void onAuthResult( BasePlatinumProcessor source);

    void onAuthError( BaseAuthProcessor source);

    void onServerNotice( WebAppParams params);

    void startLogin( AccountInfo accountInfo,  MobileAuthParams mobileAuthParams);

    void runOnLoginThread( Runnable r);

    void setAutoReconnect(boolean isAutoReconnect);

    LoadedTokenDataList readTokens( LoadedTokenDataList.ReadTokensMode mode);

    void onSessionUpdate( BaseAuthTokenSelectProcessor source);

    void handleAuthMessage( BaseAuthProcessor source, AuthenticationMessageSWTK.SwtkTokenDescriptor message);

    void clearSession();

    void registerListener( BaseAuthenticationHandler.AuthConfig config);

    void showMessage( String msg);

    void reportError( String msg);
}
