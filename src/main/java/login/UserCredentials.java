/*
 * Holds one user's login names, password and loaded auth tokens for a session. Names are kept in
 * the form encryptField returns, using Control's key bytes, and are turned back through
 * decryptField on each read, so every getter and comparison works on decoded text. Static helpers
 * sort logins into demo, valid or e-mail form and build storage keys. The UserSession methods and
 * a run of alias getters at the end expose the same data under several names. Server URL and
 * region are set separately, after construction.
 */
package login;

import com.connection.auth2.AuthToken;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.UserSession;

import control.Control;

import cookie.CookieReader;

import text.ByteCodec;
import text.CoreUtils;

import java.io.Serializable;

import app.shared.persistent.MiscUrlStorage;

import utils.AppContextFacade;
import utils.UrlEncoder;

public class UserCredentials implements UserSession, Serializable {

    /**
     * Paper, alias and alternate names and the login are all stored in encoded form. Compare them
     * only after decryptField, never in their stored form.
     */
    public String paperUserName;
    public String aliasUserName;
    public boolean paper;
    public String altLogin;
    public String login;
    /**
     * Only the six-argument constructor can set this; the shorter ones pass false.
     */
    public final boolean readOnly;
    /**
     * The result of AppContextFacade.decodeToken on the constructor or cookie text. getPassword
     * and getLoginPassword turn it back with encodeToken.
     */
    public EncryptedPayload password;
    public LoadedTokenDataList loadedTokens; // loaded token data
    /**
     * Boxed so setCachedFlag can store null, though the constructors always store a value.
     */
    public Boolean cachedFlag;
    public UserCredentialsForDemoEmail demoEmailCredentials;

    /**
     * These constants are built during class initialisation, so each one runs encryptField.
     * Control.getInstance() must therefore supply key bytes by the time this class is first used.
     */
    public static final UserCredentials EDEMO_CREDENTIALS = new UserCredentials("edemo", "demouser");
    public static final UserCredentials DEMO_TWS_CREDENTIALS = new UserCredentials("demo_tws", "demo1234");

    public static final UserCredentials EMPTY_CREDENTIALS = new UserCredentials("", "");
    public static final UserCredentials NULL_CREDENTIALS = new UserCredentials(null, null);

    /**
     * isDemoLogin scans only this list. DEMO_TWS_CREDENTIALS is not in it and is recognised by
     * isDemoUser and isTwsDemo instead.
     */
    public static final UserCredentials[] DEMO_CREDENTIALS_LIST = {
            EDEMO_CREDENTIALS,
            new UserCredentials("pdemo", "demouser"),
            new UserCredentials("fdemo", "demouser"),
            new UserCredentials("fxdemo", "demouser"),
            new UserCredentials("idemo", "demouser"),
            new UserCredentials("pmdemo", "demouser"),
            new UserCredentials("mcdemo", "demouser"),
            new UserCredentials("mdemo", "demouser"),
            new UserCredentials("cdemo", "demouser")
    };

    /**
     * Chains down to the six-argument constructor: tokens null, which becomes an empty list, with
     * paper, readOnly and cachedFlag all false.
     */
    public UserCredentials(String userName, String password) {
        this(userName, password, null, false);
    }

    public UserCredentials(String userName, String password, LoadedTokenDataList loadedTokens, boolean paper) {
        this(userName, password, loadedTokens, paper, false);
    }

    public UserCredentials(String userName, String password, LoadedTokenDataList loadedTokens, boolean paper, boolean cachedFlag) {
        this(userName, password, loadedTokens, paper, false, cachedFlag);
    }

    public UserCredentials(String userName, String password, LoadedTokenDataList loadedTokens,
                           boolean paper, boolean readOnly, boolean cachedFlag) {
        this.login = encryptField(userName);
        // A null list is replaced so that clearTokens and the token count in toString work on a
        // fresh instance.
        this.loadedTokens = loadedTokens == null ? new LoadedTokenDataList() : loadedTokens;
        this.password = AppContextFacade.decodeToken(password);
        this.paper = paper;
        this.readOnly = readOnly;
        this.cachedFlag = cachedFlag;
    }

    public static boolean isPrintableChar(char c) {
        // Space (32) and controls fail, and DEL (127) fails. For example, 'A' lowers to 97, and 65
        // is below 127, so it passes.
        return ((Character.toLowerCase(c) > 32) && (c < 127));
    }

    public static boolean isValidLogin(String str) {
        // Needs one or more letters, digits, dots, underscores or hyphens. "a.b-c" passes, "a b"
        // and "" fail, and null throws NullPointerException from matches.
        return str.matches("[a-zA-Z0-9._-]+");
    }

    /**
     * Null gives false. Each entry's login is decoded and compared exactly, so case matters.
     */
    public static boolean isDemoLogin(String str) {
        boolean res = false;
        if (str != null) {
            int i = 0;
            int length = DEMO_CREDENTIALS_LIST.length;
            while (i < length) {
                if (DEMO_CREDENTIALS_LIST[i].getLogin().equals(str)) {
                    res = true;
                    break;
                }
                i++;
            }
        }
        return res;
    }

    public static boolean isDemoUser(UserCredentials userCredentials) {
        boolean userLoginIsEdemoi = false;

        if (userCredentials == null) {
            return false;
        } else {
            // True only when the login equals DEMO_TWS_CREDENTIALS' login and a demo e-mail
            // address is set.
            if (CoreUtils.stringsEqual(userCredentials.getLogin(), DEMO_TWS_CREDENTIALS.getLogin()) && CoreUtils.isNotEmpty(userCredentials.getDemoEmailAddress())) {
                userLoginIsEdemoi = true;
            }

            return userLoginIsEdemoi;
        }
    }

    public static boolean isInvalidLogin(String str) {
        return !isValidLogin(str);
    }

    public static boolean isTwsDemo(UserCredentials userCredentials) {
        // The identity check catches the shared constant itself before any decoding.
        if (userCredentials == DEMO_TWS_CREDENTIALS) {
            return true;
        }

        boolean isDemoUser = isDemoUser(userCredentials);
        if (isDemoUser) {
            return isDemoUser;
        } else {
            // Otherwise the same login counts only when MiscUrlStorage does not report a demo
            // account.
            return CoreUtils.stringsEqual(userCredentials.getLogin(), DEMO_TWS_CREDENTIALS.getLogin())
                    && !MiscUrlStorage.isDemoAccount();
        }
    }

    public static boolean isNullCredentials(UserCredentials userCredentials) {
        // An identity test, so a separate instance built from two nulls is not matched here;
        // isEmpty covers that case.
        return userCredentials == null || userCredentials == NULL_CREDENTIALS;
    }

    public static boolean isDemoAvailable(UserSession userSession) {
        // Same paper-user and subscription test that getDisplayLogin uses to show the paper name.
        return userSession != null && userSession.hasPaperUser() && Control.getInstance().getSubscriptionStore().isEnabled();
    }

    public static String buildKey(String user, String server) {
        StringBuilder key = new StringBuilder();
        // A valid name gets an "S" prefix, the same one getLoginKey uses. For example, ("abc",
        // "srv") gives "Sabc/17/srv", while "a b" fails the pattern and is stored URL-encoded
        // after "b64:".
        if (isInvalidLogin(user)) {
            key.append(toBase64Tagged(user));
        } else {
            key.append("S").append(user);
        }
        key.append("/").append(17).append("/").append(server);
        return key.toString();
    }

    public static boolean isEmail(String e) {
        // Needs exactly one "@" with at least one character on each side. "a@b" passes, "a@b@c"
        // and "@b" fail, and null gives false.
        return e != null && e.matches("^[^@]+@[^@]+$");
    }

    public static String decryptField(String source) {
        // Hex text is turned to bytes, then passed with Control's key bytes to
        // ByteCodec.encodeWithKey. Null in gives null out.
        return source == null ? null : ByteCodec.encodeWithKey(ByteCodec.fromHex(source), Control.getInstance().getKeyBytes());
    }

    public static String toBase64Tagged(String name) {
        return "b64:" + UrlEncoder.encode(name);
    }

    public static String encryptField(String source) {
        // The mirror of decryptField: a keyed ByteCodec pass, then hex. Null in gives null out.
        return source == null ? null : ByteCodec.toHex(ByteCodec.decodeWithKey(source, Control.getInstance().getKeyBytes()));
    }

    public boolean hasTertiaryToken() {
        LoadedTokenDataList tokenDataList = getLoadedTokens();
        return tokenDataList != null && tokenDataList.hasTstToken();
    }

    public boolean isDemoAccount() {
        // The stored login is decoded first because isDemoLogin compares decoded names.
        return isDemoLogin(decryptField(login));
    }

    public boolean isEmptyInstance() {
        // An identity check only; another instance built from two empty strings is not this one.
        return this == EMPTY_CREDENTIALS;
    }

    public String getEffectiveLogin() {
        // The alias wins when its stored form is non-empty; otherwise the login is used.
        return decryptField(CoreUtils.isNotEmpty(aliasUserName) ? aliasUserName : login);
    }

    public String getDisplayLogin() {
        String displayLogin = getEffectiveLogin();

        // For example, a paper name that differs from the login, with the subscription store
        // enabled, shows the paper name; otherwise the effective login is shown.
        if (hasPaperUser() && Control.getInstance().getSubscriptionStore().isEnabled()) {
            displayLogin = getPaperLogin();
        }

        return displayLogin;
    }

    public String getPaperLogin() {
        return decryptField(paperUserName);
    }

    public UserCredentialsForDemoEmail getDemoEmailCredentials() {
        return demoEmailCredentials;
    }

    public void setDemoEmailCredentials(UserCredentialsForDemoEmail demoEmailCredentials) {
        this.demoEmailCredentials = demoEmailCredentials;
    }

    public String getAliasLogin() {
        return decryptField(aliasUserName);
    }

    public void setAliasLogin(String userNameFromAlias) {
        this.aliasUserName = encryptField(userNameFromAlias);
    }

    @Override
    public void refreshPassword() {
        // A missing cookie value leaves the password null rather than the text "null".
        this.password = AppContextFacade.decodeToken(CookieReader.readValue());
    }

    @Override
    public void setPaperUserName(String paperUserName) {
        this.paperUserName = encryptField(paperUserName);
    }

    @Override
    public AuthToken getSelectedToken() {
        return CoreUtils.selectToken(loadedTokens);
    }

    @Override
    public boolean hasPaperUser() {
        // An empty stored paper name gives false, and so does a paper name that decodes to the
        // same text as the login.
        return !CoreUtils.isEmpty(paperUserName) && !CoreUtils.stringsEqual(decryptField(paperUserName), decryptField(login));
    }

    @Override
    public boolean isPaper() {
        return paper;
    }

    @Override
    public LoadedTokenDataList getLoadedTokens() {
        return loadedTokens;
    }

    @Override
    public String getLogin() {
        return decryptField(login);
    }

    @Override
    public String getAltLogin() {
        return decryptField(altLogin);
    }

    @Override
    public String getLoginPassword() {
        // encodeToken gives back the text form; a null or empty result skips the length cut.
        String valueFromEncoded = AppContextFacade.encodeToken(password);
        // without long password support only the first 8 characters are sent
        if (!AuthenticationHandler.isLongPasswordAllowed()
                && CoreUtils.isNotEmpty(valueFromEncoded)
                && valueFromEncoded.length() > 8) {

            valueFromEncoded = valueFromEncoded.substring(0, 8);
        }

        return valueFromEncoded;
    }

    @Override
    public String getLoginKey() {
        return "S" + decryptField(login);
    }

    @Override
    public boolean hasAltLogin() {
        // Same rule as hasPaperUser, applied to the alternate login.
        return !CoreUtils.isEmpty(altLogin) && !CoreUtils.stringsEqual(decryptField(altLogin), decryptField(login));
    }

    @Override
    public void setAltLogin(String altLogin) {
        this.altLogin = encryptField(altLogin);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean hasTokenLabels() {
        LoadedTokenDataList tokens = getLoadedTokens();

        // A token kind that is absent passes; a present one needs a non-empty label. With no token
        // list each has* check fails first, so tokens is never dereferenced.
        return (!hasPrimaryToken() || CoreUtils.isNotEmpty(tokens.getSoftOrZenithToken().getLabel()))
                && (!hasSecondaryToken() || CoreUtils.isNotEmpty(tokens.getPermToken().getLabel()))
                && (!hasTertiaryToken() || CoreUtils.isNotEmpty(tokens.getTstToken().getLabel()));
    }
    @Override
    public String toString() {
        // In debug mode the names are shown decoded, otherwise in stored form. The password is
        // never written out.
        boolean dbg = AuthenticationHandler.isDebug();

        return "UserCredentials[" +
                "m_login=" + (dbg ? decryptField(this.login) : this.login)
                + (this.paper ? ";PAPER" : ";LIVE")
                + (CoreUtils.isNotEmpty(paperUserName) ? ";m_paperUserName=" + (dbg ? decryptField(this.paperUserName) : this.paperUserName) : "")
                + (CoreUtils.isNotEmpty(aliasUserName) ? ";m_userNameFromAlias=" + (dbg ? decryptField(this.aliasUserName) : this.aliasUserName) : "")
                + (this.demoEmailCredentials != null ? ";DEMO=" + this.demoEmailCredentials : "")
                + (this.loadedTokens != null ? ";loadedTokenData=" + this.loadedTokens.size() : "")
                + "]";
    }

    public void clearTokens() {
        // The constructors guarantee a non-null list here.
        loadedTokens.clear();
    }

    public String getPassword() {
        return AppContextFacade.encodeToken(this.password);
    }

    public Boolean getCachedFlag() {
        return cachedFlag;
    }

    public void setCachedFlag(Boolean cachedFlag) {
        this.cachedFlag = cachedFlag;
    }

    public boolean hasSecondaryToken() {
        LoadedTokenDataList tokenDataList = getLoadedTokens();
        return tokenDataList != null && tokenDataList.hasPermToken();
    }

    public boolean hasPrimaryToken() {
        LoadedTokenDataList loadedTokenDataList = getLoadedTokens();
        return loadedTokenDataList != null && loadedTokenDataList.hasSoftToken();
    }

    public String getDemoEmailAddress() {
        return demoEmailCredentials != null ? demoEmailCredentials.getEmail() : null;
    }

    /** The default login of the demo mode (Probability Lab without a user). */
    public static final UserCredentials DEFAULT = EDEMO_CREDENTIALS;

    /** Server URL and region the login reply moved this user to (LoginSessionHandler). */
    public String serverUrl;
    public String region;

    /** Credentials of a user name alone (no password). */
    public static UserCredentials parse(String userName) {
        return new UserCredentials(userName, null);
    }

    public static boolean isEmpty(UserCredentials credentials) {
        // Null and NULL_CREDENTIALS count as empty, and the check is made on the decoded login.
        return credentials == null || CoreUtils.isEmpty(credentials.getLogin());
    }

    public boolean isValid() {
        return !isEmpty(this);
    }

    public String getUsername() {
        // getUsername and userName both give the decoded login, never the alias.
        return getLogin();
    }

    public String userName() {
        return getLogin();
    }

    /** The name shown for the session: the paper name in paper mode. */
    public String displayName() {
        return getDisplayLogin();
    }

    public String getAccountId() {
        // The alias login when one is set, else the login.
        return getEffectiveLogin();
    }

    /** The password as the constructors take it. */
    public String getPasswordText() {
        return getPassword();
    }

    public String getPasswordValue() {
        return getPassword();
    }

    public LoadedTokenDataList tokens() {
        return getLoadedTokens();
    }

    /** The stored tokens of the account. */
    public LoadedTokenDataList getAccount() {
        return getLoadedTokens();
    }

    public AuthToken getToken() {
        return getSelectedToken();
    }

    public boolean hasPaperLogin() {
        return hasPaperUser();
    }

    public boolean hasPaperUserName() {
        // Looks only at the stored paper name; unlike hasPaperUser it does not compare it with the
        // login.
        return !CoreUtils.isEmpty(paperUserName);
    }

    public boolean isDemo() {
        return isDemoAccount();
    }

    /** A free (e-mail demo) user. */
    public boolean isFree() {
        return demoEmailCredentials != null;
    }

    /** A live login: neither paper nor demo. */
    public boolean isProd() {
        // The demo_tws login is not in the demo list, so it counts as live here unless paper is
        // set.
        return !paper && !isDemoAccount();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        // Null until setServerUrl is called; the constructors never set it.
        return serverUrl;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
