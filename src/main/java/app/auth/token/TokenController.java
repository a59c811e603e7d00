/*
 * Holds the state and helpers shared by token controllers: a one-entry cache of the last loaded
 * token, the derivation of session keys from an entity token and a pc value, and the production of
 * new tokens for a caller's callback. Subclasses supply storage, reading, clearing and login, and
 * the login, sync and reset paths here fall back on their clearTokens. The cache maps the hash
 * code of a stored record to its ready-to-use form, and setCachedToken and getCachedToken work on
 * that single entry.
 */
package app.auth.token;

import android.app.Activity;
import android.util.Pair;

import app.config.AppServices;
import app.config.DialogFactory;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.CryptoUtil;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.XYZSessionToken;

import control.Control;

import java.util.Date;

import login.UserCredentials;

import shared.app.BaseClient;
import shared.app.DeviceInfo;
import sab.gt.shared.auth.token.KeyStoreAccessor;
import app.shared.persistent.PersistentStoreApi;
import app.shared.persistent.TokenStorage;

import text.BigNumber;

import utils.BaseLogger;
import utils.DateFormats;

public abstract class TokenController {

    /**
     * Logger instance
     */
    public final BaseLogger logger = new BaseLogger(getTag());
    /**
     * Last loaded token, keyed by the hash code of its stored form
     */
    public Pair cache;
    /**
     * Derives the session key from the entity token and the pc value.
     *
     * @return session key
     */
    public static byte[] deriveSessionKey(BigNumber a, BigNumber pc, BaseLogger loggerToUse) {
        // Both numbers are turned into byte arrays with the leading zero byte stripped before
        // being passed to the block decoder; the pc is written out in hex only in debug mode.
        byte[] key = CryptoUtil.stripLeadingZero(a.toByteArray());
        byte[] par = CryptoUtil.stripLeadingZero(pc.toByteArray());
        if (AuthenticationHandler.isDebug()) {
            loggerToUse.log("pc:" + pc.toString(16));
        }
        return SessionCoding.decodeBlock(key, par);
    }

    public static BaseClient getApp() {
        return BaseClient.getInstance();
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public static PersistentStoreApi getPersistence() {
        return AppServices.getPersistentStore();
    }

    public static Activity getActivity() {
        return DialogFactory.getCurrentActivity();
    }

    public LoadedTokenData getCachedToken(
            LoadedTokenDataList.ReadTokensMode mode,
            LoadedTokenData token) {
        // A cached token is returned only in UseCacheTokens mode and only when the stored record's
        // hash code equals the one saved with it; in every other case the result is null and the
        // caller reads from persistence.
        return null == cache || mode != LoadedTokenDataList.ReadTokensMode.UseCacheTokens || (int) cache.first
                != token.hashCode() ? null : (LoadedTokenData) cache.second;
    }

    public abstract void clearTokens();

    public void clearCache() {
        cache = null;
    }

    public KeyStoreAccessor getKeyStore() {
        return getApp().getKeyStoreAccessor();
    }


    /**
     * Uses the persistence mode, so the cache is always bypassed here.
     */
    public LoadedTokenData loadToken() {
        return readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    public abstract LoadedTokenData readTokens(LoadedTokenDataList.ReadTokensMode mode);

    public abstract String getTag();

    public BaseLogger getLogger() {
        return logger;
    }

    /**
     * The message is always passed to the logger, with forcing set only while debug is active or
     * the country override is on.
     */
    public void logDebug(String message) {
        logger.log(message, isDebugEnabled());
    }

    public void log(String message, boolean forceLog) {
        logger.log(message, forceLog);
    }

    public boolean isDebugEnabled() {
        return AuthenticationHandler.isDebug() || DeviceInfo.isCountryOverrideEnabled();
    }

    /**
     * Logs in only when token storage is enabled; otherwise, or when the login throws anything,
     * the stored tokens are cleared.
     */
    public void handleLogin(MobileAuthParams params) {
        if (BaseClient.getInstance().isTokenStorageEnabled()) {
            try {
                performLogin(params);
            } catch (Throwable ex) {
                getLogger().err("onLogin: failed to access", ex);
                clearTokens();
            }
        } else {
            clearTokens();
        }
    }

    public abstract void performLogin(MobileAuthParams params);

    /**
     * Calls exactly one callback method: onTokenProduced with the new token and the unchanged pc,
     * or onTokenError when there is no current entity token or generation throws
     * IllegalStateException. Other exceptions propagate.
     */
    public void produceToken(
            BigNumber pc,
            TokenCallback onProduced,
            XYZSessionTokenType tokenType) {
        XYZSessionToken session = AuthenticationHandler.currentToken();
        BigNumber a = session != null
                ? session.getEntityToken()
                : null;
        if (null != a) {
            BigNumber x1;
            try {
                x1 = AuthenticationHandler.generateTokenForCurrent(getTokenName(), tokenType);
            } catch (IllegalStateException ex) {
                onProduced.onTokenError(ex.getMessage());
                return;
            }
            onProduced.onTokenProduced(x1, pc, tokenType);
        } else {
            onProduced.onTokenError(
                    "Token produce requested while authorization data is missing!");
        }
    }

    /**
     * The pc string is read as base 10, so "12345" becomes the number 12345 before produceToken
     * runs.
     */
    public void produceTokenFromPc(String pc, TokenCallback onProduced, XYZSessionTokenType tokenType) {
        produceToken(CryptoUtil.parseBigInteger(
                pc, 10, "Failed to parse pc:" + pc), onProduced, tokenType);

    }

    /**
     * Stores the current token again with its timestamp set to now and logs the old and new dates.
     * The read is outside the try, so a failure there propagates, while a failed copy or store is
     * only logged.
     */
    public void syncTokenTimestamp(TokenStorage storage) {
        if (null == storage) {
            getLogger().err(String.format("Failed to sync %s token, storage is not available", getTokenName()));
            return;
        }
        LoadedTokenData current = storage.getToken();
        try {
            final LoadedTokenData newToken = current.withTimeStampNow();
            storage.storeToken(newToken);
            log(String.format("token timestamp prolonged from \"%s\" to \"%s\"",
                            DateFormats.formatDate(new Date(current.getTimeStamp())),
                            DateFormats.formatDate(new Date(newToken.getTimeStamp()))),
                    true);
        } catch (Throwable ex) {
            getLogger().err("Failed to save tst key!", ex);
        }
    }

    /**
     * Saves the given token to the cache
     */
    public void setCachedToken(LoadedTokenData token, LoadedTokenData keyToReadFrom) {
        // A null token or key leaves the previous cache entry in place; the key's hash code is
        // boxed as an Integer, which getCachedToken unboxes again.
        if (null != token && null != keyToReadFrom) {
            cache = new Pair(keyToReadFrom.hashCode(), token);
        }
    }

    /**
     * Demo users, whether app or TWS demo, are never treated as usable.
     */
    public boolean isSessionUsable(UserCredentials user) {
        return !UserCredentials.isDemoAvailable(user)
                && !UserCredentials.isTwsDemo(user);
    }

    public abstract String getTokenName();

    public void reset() {
        clearTokens();
    }

    /**
     * Receives the result of produceToken; each call reports either a produced token or an error
     * message.
     */
    public interface TokenCallback {

        void onTokenProduced(BigNumber token, BigNumber pc, XYZSessionTokenType type);

        void onTokenError(String message);

    }
}
