package login;

import app.client.Client;
import com.connection.auth2.AuthSettings;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationCallback;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthenticationProtocol;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenProvider;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.LogonMessage;
import com.connection.connect.UserSession;

import control.ConnectionErrorReason;
import control.Control;
import fix.message.ActionContext;
import text.AppLog;
import text.CoreUtils;
import text.HttpError;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The login side of one connection: the dispatcher hands it the login replies and the auth frames
 * (as a LoginView), and it runs the authentication protocol through an AuthenticationHandler whose
 * controller it is. What the session does with the results (the hooks below) is its subclass's
 * (control.LoginSessionHandler).
 */
public abstract class LoginProcessor implements LoginView {

    /** Display names of the second factor types ("token[.subtype][suffix]" to name), as the server sent them. */
    private static final Map<String, String> AUTH_METHOD_NAMES = Collections.synchronizedMap(new LinkedHashMap<>());

    private MobileAuthParams authParams = new MobileAuthParams();
    private AuthenticationHandler authHandler;
    /** The protocol version of the last auth start (CHALLENGE); used when a later start has none. */
    private String protocolVersion = "0";
    /** The session id of the login reply; the auth handler's session id once it is known. */
    private volatile String sessionId;
    private volatile boolean authSucceeded;
    private volatile int authProgress;

    /**
     * Parses the AUTH_TOKEN_NAMES field: entries "key=name" separated by ';' (key = second factor
     * type, "token[.subtype][suffix]"). The names are kept for buildAuthMethodMap.
     */
    public static Map parseAuthTokenNames(String text) {
        Map<String, String> names = new LinkedHashMap<>();
        if (CoreUtils.isEmpty(text)) {
            return names;
        }
        for (String entry : text.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                names.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        AUTH_METHOD_NAMES.putAll(names);
        return names;
    }

    /** The second factor type names received so far (a copy). */
    public static Map buildAuthMethodMap() {
        synchronized (AUTH_METHOD_NAMES) {
            return new LinkedHashMap<>(AUTH_METHOD_NAMES);
        }
    }

    // ---- what the session provides (control.LoginSessionHandler)

    public abstract boolean isConnected();

    public abstract void onAuthError(String authError);

    public abstract void registerListener(AuthSettings.AuthConfig config);

    public abstract LoadedTokenDataList loadStoredTokens();

    public abstract void onSessionEvent(TokenProvider msg);

    public abstract String getKey();

    public abstract boolean isCompetitionAllowed();

    public abstract void onCompetingState(int loginStage);

    public abstract void onAllocationMessage(ActionContext context);

    public abstract void onAuthResult(BasePlatinumProcessor authResultMsg);

    public abstract void onSslRequired();

    public abstract void onAuthError(BaseAuthProcessor errorMsg);

    public abstract UserCredentials getLoginOverride();

    public abstract void onAuthStateChanged(BaseBingoProcessor stateMsg);

    public abstract void onLogoutComplete();

    public abstract void onCompetition(String msg);

    public abstract void onLogonSuccess(AccountInfo result);

    public abstract void onWrongPassword(MobileAuthParams authParams);

    public abstract void cancelLogin();

    public abstract void setTimeout(long timeout);

    public abstract void sendLoginRequest();

    public abstract void onSessionUpdate(BaseAuthTokenSelectProcessor updateMsg);

    public abstract void handleAuthMessage(BaseAuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenDescriptor descriptor);

    // ---- state

    public MobileAuthParams getAuthParams() {
        return authParams;
    }

    public boolean isAuthSucceeded() {
        return authSucceeded;
    }

    /** Logs an auth error together with whether a session key is set at that moment. */
    public void sendPasswordCommand(String text) {
        AppLog.getLogger().err(text + (AuthenticationHandler.getCurrentTokenValue() != null));
    }

    /** After a login that moved the session to another server, the session token becomes a permanent (read-only) one. */
    public void convertToReadOnlyToken() {
        XYZSessionToken current = AuthenticationHandler.currentToken();
        if (current != null) {
            XYZSessionToken perm = AuthTokenUtilities.convertToken(current, XYZSessionTokenType.PERM_TOKEN);
            if (perm != null) {
                AuthenticationHandler.setCurrentToken(perm);
            }
        }
    }

    /** Starts a token authentication with the given auth parameters. */
    public void authenticateWithToken(String hash, Map params) {
        startAuthentication(hash, params, null);
    }

    // ---- LoginView

    @Override
    public void onConnected() {
        sendLoginRequest();
    }

    @Override
    public void onLoginMessage(ActionContext m) {
        onAllocationMessage(m);
    }

    /** An auth frame from the server (or the auth data of a login reply) for the protocol to process. */
    @Override
    public void sendAuthMessage(byte[] s, MobileAuthParams.XYZAuthMessageType authMessageType) {
        if (s == null) {
            return;
        }
        try {
            authHandler().processIncoming(s, s.length);
        } catch (Exception e) {
            AppLog.getLogger().err("LoginProcessor.sendAuthMessage(" + authMessageType + ")", e);
            onAuthFailure(ConnectionErrorReason.GENERAL_LOGIN_FAILED);
        }
    }

    @Override
    public void onTimeout() {
        onAuthFailure(ConnectionErrorReason.CONNECTION_LOST);
    }

    /** The session id of the login reply. */
    @Override
    public void onUserMessage(String msg) {
        sessionId = msg;
    }

    @Override
    public void onAuthFailure(HttpError errorData) {
        authParams.setError(errorData);
        if (authHandler != null) {
            authHandler.abortAuthentication();
        }
    }

    @Override
    public void onLoginInfo(AccountInfo prm) {
        onLogonSuccess(prm);
    }

    /**
     * The server starts the authentication: postParams are the auth parameters
     * ("mode;config...", see AuthenticationHandler.processProtocolParams), requestType the protocol
     * version, requestId the auth mode.
     */
    @Override
    public void sendRequest(String url, Map postParams, String requestType, Integer requestId) {
        startAuthentication(url, postParams, requestType);
    }

    /** A signed round: the auth data bytes go to the protocol; the alert text is shown. */
    @Override
    public void sendSignedRequest(String url, byte[] params, Integer requestId, String signature) {
        if (CoreUtils.isNotEmpty(url)) {
            protocolVersion = url;
        }
        if (CoreUtils.isNotEmpty(signature)) {
            onRedirect(signature);
        }
        sendAuthMessage(params, MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED);
    }

    @Override
    public void sendMobileParams(MobileAuthParams p) {
        authParams = p != null ? p : new MobileAuthParams();
    }

    /**
     * The login reply arrived (before it is read): nothing to do here, the reply's own callbacks
     * follow. setTimeout is the password expiry of the session (days; SessionController.setTimeout
     * shows "your password will expire"), not a request timeout.
     */
    @Override
    public void onLoginComplete() {
    }

    /** A text of a refused login is shown to the user. */
    @Override
    public void onText(String url) {
        onRedirect(url);
    }

    // ---- authentication

    private void startAuthentication(String args, Map props, String version) {
        if (CoreUtils.isNotEmpty(version)) {
            protocolVersion = version;
        }
        authSucceeded = false;
        try {
            authHandler().processProtocolParams(protocolVersion, args, props != null ? props : new LinkedHashMap());
        } catch (Exception e) {
            AppLog.getLogger().err("LoginProcessor.startAuthentication", e);
            onAuthFailure(ConnectionErrorReason.GENERAL_LOGIN_FAILED);
        }
    }

    private synchronized AuthenticationHandler authHandler() {
        if (authHandler == null) {
            authHandler = new AuthenticationHandler(new Controller(), true, AppLog.getLogger());
        }
        return authHandler;
    }

    /** Auth frames go out as binary "X" frames on the control connection. */
    private void sendAuthBytes(byte[] bytes) {
        Control.getInstance().sendMessage(new LogonMessage(bytes), null);
    }

    private final AuthenticationCallback resultHandler = new AuthenticationCallback() {
        /** The server's text on a refused try that goes on (a wrong security code, asked again): shown, the screen stays. */
        @Override
        public void onPrompt(String message) {
            Client.getInstance().getConnection().authErrorState.showAuthErrorAsync(new ConnectionErrorReason(message, "auth:prompt"), false);
        }

        @Override
        public void onCancel() {
            authProgress = 0;
        }

        @Override
        public void onResult(HttpError httpError) {
            if (httpError != null) {
                onAuthFailure(httpError);
            }
        }

        @Override
        public void clear() {
            authProgress = 0;
            authParams.setError(null);
        }

        @Override
        public void startProgress(int progress) {
            authProgress = progress;
        }

        /** Ends a round; without a success it was a refused password (mode 0 AUTH_RES not ok). */
        @Override
        public void onComplete() {
            if (!authSucceeded) {
                onWrongPassword(authParams);
            }
        }

        @Override
        public void onError(AuthenticationProtocol.AuthenticationErrorCode authenticationErrorCode) {
            onAuthFailure(ConnectionErrorReason.fromAuthenticationError(authenticationErrorCode));
        }

        @Override
        public void onStart() {
            authProgress = 0;
        }
    };

    /** The AuthenticationHandler's view of this login. */
    private final class Controller implements AuthenticationHandler.AuthenticationController {
        @Override
        public boolean isReconnectAllowed() {
            return isConnected();
        }

        @Override
        public void onAuthSuccess() {
            authSucceeded = true;
            AppLog.getLogger().log("authentication succeeded", true);
        }

        @Override
        public void onStatusText(String connectText) {
            onAuthError(connectText);
        }

        @Override
        public void onConfigured(BaseAuthenticationHandler.AuthConfig config) {
            registerListener(config);
        }

        @Override
        public UserSession getUserSession() {
            return getLoginOverride();
        }

        @Override
        public LoadedTokenDataList getIncomingTokens() {
            return loadStoredTokens();
        }

        @Override
        public void requestTokens(TokenProvider provider) {
            onSessionEvent(provider);
        }

        @Override
        public String getSessionId() {
            return sessionId != null ? sessionId : getKey();
        }

        @Override
        public AuthenticationCallback getResultHandler() {
            return resultHandler;
        }

        @Override
        public void sendBytes(byte[] bytes) {
            sendAuthBytes(bytes);
        }

        @Override
        public boolean isFallbackAllowed() {
            return authParams.hasPassword();
        }

        @Override
        public void onEvent(BasePlatinumProcessor processor) {
            onAuthResult(processor);
        }

        @Override
        public void onChallenge(BaseAuthProcessor challengeProcessor) {
            onAuthError(challengeProcessor);
        }

        @Override
        public void onConnectionRequest(BaseBingoProcessor processor) {
            onAuthStateChanged(processor);
        }

        @Override
        public void onRetry() {
            sendLoginRequest();
        }

        @Override
        public MobileAuthParams getMobileAuthParams() {
            return authParams;
        }

        @Override
        public void setExpiryDays(long days) {
            authHandler().setKTokenExpiry(days);
        }

        @Override
        public void selectSecondFactor(BaseAuthTokenSelectProcessor selector) {
            onSessionUpdate(selector);
        }

        @Override
        public void onResult(BaseAuthProcessor challengeProcessor, AuthenticationMessageSWTK.SwtkTokenDescriptor bundle) {
            handleAuthMessage(challengeProcessor, bundle);
        }
    }
}
