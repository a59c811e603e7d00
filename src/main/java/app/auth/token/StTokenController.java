/*
 * Stores and restores the ST session token used for automatic login. saveToken derives key
 * material from the current session, has the key store encrypt it, and persists it with an expiry
 * time of now plus the lifetime. It also caches the ready key material, keyed by the stored
 * record. readTokens returns that cached copy when allowed, or decrypts the stored record again
 * through the key store. The loginEnabled flag and the auto-reconnect setting both gate reading,
 * and any failure clears the stored and cached tokens or gives null.
 */
package app.auth.token;

import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.XYZSessionToken;

import control.AllowedFeatures;
import control.Control;

import login.UserCredentials;

import session.UserSession;

import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.shared.persistent.TokenStorage;

import text.BigNumber;

import utils.BaseLogger;

public class StTokenController extends TokenController {

    /**
     * Set once when the class initializes: 10 minutes for impact accounts and 45 otherwise.
     */
    public static int lifetimeMinutes = AllowedFeatures.isImpactAccount() ? 10 : 45;
    public static String tagPrefix = "ST: ";
    /**
     * The inherited logger calls getTag from the superclass constructor, before any subclass field
     * exists; getTag returns a static field, so both loggers get the "ST: " prefix.
     */
    public final BaseLogger storeLogger = new BaseLogger(getTag());

    /**
     * Impact accounts accept only Zenith tokens; all other accounts accept only soft tokens.
     */
    public static boolean isSupportedType(XYZSessionToken session) {
        XYZSessionTokenType type = session.getType();
        return AllowedFeatures.isImpactAccount() ? type.isZenith() : type.isSoft();
    }

    /**
     * The long literal keeps the product in long arithmetic: 45 minutes gives 2,700,000 ms.
     */
    public static long getLifetimeMillis() {
        return lifetimeMinutes * 60000L;
    }

    /**
     * Gives null when auto-reconnect is off, automatic login is disabled, there is no storage, or
     * the stored token is invalid or expired.
     */
    public final LoadedTokenData readStoredToken(boolean deleteExpired) {
        final boolean shouldReconnect2 = AppConfig.instance.getAutoReconnect();
        if (!shouldReconnect2 || !loginEnabled) {
            return null;
        }
        final TokenStorage storage = getStorage();
        if (null == storage || !storage.hasValidToken()) {
            return null;
        }
        final LoadedTokenData token = storage.getToken();
        // The stored timestamp is an expiry time (saveToken writes now plus the lifetime), so the
        // token is expired once the clock passes it.
        final boolean isExpired = System.currentTimeMillis() > token.getTimeStamp();
        // hasStoredToken passes false so that a check alone never deletes anything; readTokens
        // passes true.
        if (isExpired && deleteExpired) {
            storage.clearToken();
        }
        return isExpired ? null : token;
    }

    /** While false (auto-logout) the stored token is not used for an automatic login; the next saved token enables it again. */
    public volatile boolean loginEnabled = true;

    public void setLoginEnabled(boolean enabled) {
        loginEnabled = enabled;
    }

    public boolean hasStoredToken() {
        return null != readStoredToken(false);
    }

    /**
     * With forKeyChange set, the session keys are cleared; otherwise the handler is given the new
     * expiry time. An unsupported token type or a failed derivation or encryption clears every
     * stored token and the cache.
     */
    public final void saveToken(boolean forKeyChange) {
        XYZSessionToken session = AuthenticationHandler.currentToken();
        if (null == session) {
            storeLogger.err("saveStKey failed due 'K' isn't available.");
            return;
        }
        // A token saved by a new login may be used for automatic login again.
        loginEnabled = true;
        if (!isSupportedType(session)) {
            storeLogger.log(String.format("saveStKey failed due current 'K' is %s", session.getType()), true);
            clearTokens();
            return;
        }
        BaseClient client = BaseClient.getInstance();
        XYZSessionTokenType type = session.getType();
        byte[] keyMaterial = null;
        String signature = "";
        // Any throwable leaves keyMaterial null, and the token is cleared below. If only the hash
        // step fails, the key material is kept and the signature stays empty.
        try {
            BigNumber token = session.getEntityToken();
            keyMaterial = deriveSessionKey(token, AuthenticationHandler.getCurrentTokenValue(), storeLogger);
            signature = AuthTokenUtilities.sha1Hex(token);
        } catch (Throwable ex) {
            storeLogger.err(String.format("saveStKey failed due broken store-token producing %s",
                    session.describe()), ex);
        }
        // The key store encrypts the derived key material; the stored copy is tagged STORAGE,
        // while the cached copy further down keeps the raw key tagged PC_READY.
        final EncryptedTokenData token = null == keyMaterial
                ? null
                : getKeyStore().parseToken(keyMaterial, type);
        if (token != null) {
            final TokenByteData tokenData = new TokenByteData(token.getData(),
                    TokenByteData.ENCRYPTION.STORAGE);
            final long time = System.currentTimeMillis() + getLifetimeMillis();
            if (forKeyChange) {
                AuthenticationHandler.clearSessionKeys();
            } else {
                AuthenticationHandler.setDaysUntilExpiry(time);
            }
            long flags = session.getFlags();
            // the K-token flag bit is not kept in the stored token
            if (XYZSessionToken.isKTokenFlag(flags)) {
                // XOR flips only bit 0x10: flags 0x13 become 0x03.
                flags = flags ^ 0x00000010;
            }
            final LoadedTokenData loadedToken;
            // Zenith tokens also take the region of the account's existing ST token; if the
            // session, user or that token is missing, the region is null.
            if (type.isZenith()) {
                final UserSession ses = client.getUserSession();
                final UserCredentials user = null == ses ? null : ses.getUser();
                final LoadedTokenData stBase = null == user ? null : user.getAccount().getStToken();
                loadedToken = new LoadedTokenData(client.getUserName(),
                        tokenData,
                        type,
                        time,
                        flags,
                        signature,
                        null == stBase ? null : stBase.getRegion());
            } else {
                loadedToken = new LoadedTokenData(client.getUserName(),
                        tokenData,
                        type,
                        time,
                        flags,
                        signature);
            }
            try {
                getStorage().storeToken(loadedToken);
                if (storeLogger.extLogEnabled()) {
                    storeLogger.log(String.format("saveStKey \"%s\" was saved into persistence " +
                            "item \"%s\"", session.describe(), loadedToken));
                }
                // The cache is keyed by the hash of the persisted record, so readTokens in cache
                // mode can return the raw key without decrypting again while that same record is
                // stored.
                final TokenByteData readyTokenData = new TokenByteData(keyMaterial,
                        TokenByteData.ENCRYPTION.PC_READY);
                setCachedToken(new LoadedTokenData(client.getUserName(),
                                readyTokenData,
                                type,
                                time,
                                flags,
                                signature,
                                loadedToken.getRegion()),
                        loadedToken);
            } catch (Throwable ex) {
                storeLogger.err("saveStKey failed to save \"K\"=" + session.describe(), ex);
            }
        } else {
            clearTokens();
            storeLogger.err("saveStKey failed to save \"K\"=" + session.describe());
        }
    }

    public final TokenStorage getStorage() {
        final PersistentStoreApi store = getPersistence();
        return null == store ? null : store.getStStorage();
    }

    public void requestSave() {
        saveIfAllowed(true);
    }

    /**
     * Does nothing while logged out. When token storage is turned off, any saved token is removed
     * instead of saved; requestSave uses the key-change variant.
     */
    public void saveIfAllowed(boolean forKeyChange) {
        if (Control.getInstance().isLoggedIn()) {
            if (BaseClient.getInstance().isTokenStorageEnabled()) {
                saveToken(forKeyChange);
            } else {
                clearTokens();
            }
        }
    }

    /**
     * The cache is cleared even when there is no storage, so a stale key is never served
     * afterwards.
     */
    @Override
    public void clearTokens() {
        final TokenStorage storage = getStorage();
        if (null != storage) {
            storage.clearToken();
            getLogger().log("StAccessController.clearTokenData", true);
        }
        clearCache();
    }

    /**
     * Expired records are deleted during the read. A cache hit skips decryption; otherwise the key
     * store decrypts the record, and a failure is logged and gives null.
     */
    @Override
    public LoadedTokenData readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        final LoadedTokenData token = readStoredToken(true);
        if (null == token) {
            return null;
        }
        final LoadedTokenData cached = getCachedToken(mode, token);
        if (null != cached) {
            return cached;
        }
        EncryptedTokenData encrypted = null;
        try {
            encrypted = getKeyStore().refreshToken(token.toRecord(), token.getTokenType());
        } catch (Throwable ex) {
            storeLogger.err("loadInitialTokenData failed to decrypt" + token, ex);
        }
        if (encrypted == null) {
            return null;
        }
        final TokenByteData tokenData = new TokenByteData(encrypted.getData(),
                TokenByteData.ENCRYPTION.PC_READY);
        // Keeps every field of the stored record and replaces only the data with the decrypted,
        // PC_READY bytes.
        final LoadedTokenData loaded = new LoadedTokenData(token.getUserName(),
                tokenData,
                token.getTokenType(),
                token.getTimeStamp(),
                token.getMaskId(),
                token.getLabel(),
                token.getRegion());
        if (storeLogger.extLogEnabled()) {
            storeLogger.log(String.format(
                    "loadInitialTokenData \"%s\" was retrieved from persistence ", loaded));
        }
        setCachedToken(loaded, token);
        return loaded;
    }

    @Override
    public String getTag() {
        return tagPrefix;
    }

    @Override
    public void performLogin(MobileAuthParams params) {
    }

    @Override
    public String getTokenName() {
        return "";
    }
}
