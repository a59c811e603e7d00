package shared.app;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.XYZSessionTokenType;

/**
 * The authentication state of the session as the login flow sets it: the token the session
 * logs in with (BaseClient.switchToTokens), and whether the logon reply arrived (onLoggedIn).
 * reset() forgets both (auto reconnect switched off).
 */
public class AuthState {
    private volatile LoadedTokenData m_token;
    private volatile boolean m_authenticated;

    /** The session switched to these tokens: the first one is the one it logs in with. */
    public void onTokens(LoadedTokenDataList tokens) {
        m_token = tokens != null ? tokens.first() : null;
    }

    public void setAuthenticated(boolean authenticated) {
        m_authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return m_authenticated;
    }

    /** NONE while the session logs in without a token. */
    public XYZSessionTokenType getTokenType() {
        LoadedTokenData token = m_token;
        return token != null ? token.getTokenType() : XYZSessionTokenType.NONE;
    }

    public boolean isTokenExpired() {
        LoadedTokenData token = m_token;
        return token != null && token.getTokenData().isExpired();
    }

    /** Logged on, and the token it logged on with (if any) is still good. */
    public boolean isValid() {
        return m_authenticated && !isTokenExpired();
    }

    public boolean isAuthRequired() {
        return !isValid();
    }

    public boolean isRequired() {
        return isAuthRequired();
    }

    public void reset() {
        m_token = null;
        m_authenticated = false;
    }
}
