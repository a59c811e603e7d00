/*
 * Encrypts and decrypts session token bytes with keystore keys managed by KeyStoreAccessor2,
 * choosing the key alias by token type. parseToken makes sure a key exists and encrypts with it.
 * If that fails and the type allows it, parseToken falls back to Base64 plus ByteCodec with the
 * debug settings key. refreshToken reverses whichever path the data's native flag records. The
 * Object-typed overrides adapt the base class hooks to XYZSessionTokenType, and both crypto
 * methods only log an error when run on the main thread.
 */
package sab.gt.shared.auth.token;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.Keep;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

import cookie.CookieReader;
import text.Logger;

import app.config.AppServices;

import java.util.Date;

import keystore.AliasProvider;
import keystore.KeyStoreAccessor2;

import common.TaggedLogger;

import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;

import text.ByteCodec;
import text.CoreUtils;
import text.TokenProvider;

import app.auth.token.TstAccessController;

import utils.DateFormats;
import utils.DebugSettings;

@SuppressWarnings("unused")
@SuppressLint("NewApi")
public class KeyStoreAccessor extends KeyStoreAccessor2 implements TokenProvider {
    /**
     * In debug mode, a configured alias that matches an enum value replaces aliasProvider; for
     * example, "TST" selects FINGERPRINT_TST_KEY_STORE_ALIAS. An empty or unknown value leaves the
     * default in place.
     */
    @Keep
    public KeyStoreAccessor() {
        if (DebugSettings.getInstance().isEnabled()) {
            STORE_KEY_ALIAS storeKeyAlias = STORE_KEY_ALIAS.fromAlias(AppConfig.instance.getGenerateKeysFatalErrorSimulation());
            if (null != storeKeyAlias) {
                aliasProvider = storeKeyAlias;
            }
        }
    }

    /**
     * Six types share the common key and the two TST types share the TST key. Any other type,
     * including null, gets null and an error log.
     */
    public static String getKeyStoreAlias(XYZSessionTokenType type, Logger log) {
        String alias = null;
        if (type == XYZSessionTokenType.NONE || type == XYZSessionTokenType.K_IN_MEMORY ||
                type == XYZSessionTokenType.SOFT_TOKEN ||
                type == XYZSessionTokenType.PERM_TOKEN || type == XYZSessionTokenType.SST_TOKEN || type == XYZSessionTokenType.ZENITH_KEY) {
            alias = STORE_KEY_ALIAS.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.alias();
        } else if (type == XYZSessionTokenType.TST_TOKEN || type == XYZSessionTokenType.TST_PIN_TOKEN) {
            alias = STORE_KEY_ALIAS.FINGERPRINT_TST_KEY_STORE_ALIAS.alias();
        }
        if (null == alias) {
            log.error("Failed to provide keystore alias for token:" + type);
        }
        return alias;
    }

    /**
     * Creating the NONE key ahead of time creates the common key that most types share.
     */
    public void prepare(Context context) {
        ensureKey(XYZSessionTokenType.NONE, context);
    }

    public String getAlias(XYZSessionTokenType type) {
        return getKeyStoreAlias(type, getLog());
    }

    /**
     * Despite the variable name, this returns a future time (now plus the controller's token TTL)
     * only for TST_TOKEN; every other type, TST_PIN_TOKEN included, gets 0.
     */
    public long getExpiryMillis(XYZSessionTokenType type) {
        long now = (type == XYZSessionTokenType.TST_TOKEN) ? System.currentTimeMillis() + TstAccessController.tokenTtlMillis : 0;
        return now;
    }

    /**
     * Clears the tokens of the matching auth method, but only when the platform exists and is
     * ready; otherwise, and for null, it does nothing.
     */
    public void persistTokenState(XYZSessionTokenType type) {
        if (type == null) {
            return;
        }

        BaseTwsPlatform platform = BaseTwsPlatform.getInstance();

        if ((platform != null) && platform.isReady()) {
            BaseClient.getInstance().clearTokensFor(AuthMethod.fromId(type.id()), true);
        }
    }

    @Override
    public EncryptedTokenData parseToken(byte[] data, XYZSessionTokenType type) {
        // Make sure that we have a key to encrypt.
        final Context ctx = AppServices.getInstance().getApp().getApplicationContext();
        // Ensuring the key first means the first token of a type creates its key.
        ensureKey(type, ctx);

        EncryptedTokenData tokenData = null;
        try {
            byte[] encryptedData = encryptFor(type, data);
            tokenData = EncryptedTokenData.ofNative(encryptedData);
        } catch (Throwable t) {
            //Main idea is to get an exception and switch to fallback case
            // NB! No token data(except of its type) in messages!!!
            getLog().error(String.format(".encryptData failed to encrypt data by key=%s", type), t);
        }

        // fallback encryption for the types that allow it
        if ((null == tokenData) && type.isFallbackEncryptionAllowed()) {
            try {
                final byte[] base64Bytes = Base64.encode(data, Base64.DEFAULT);
                // Encryption uses decodeWithKey here and refreshToken reverses it with
                // encodeWithKey, so the two directions must stay mirrored.
                byte[] encryptedData = ByteCodec.decodeWithKey(new String(base64Bytes, "UTF-8"), DebugSettings.getInstance().getKey().getBytes());
                // If both native and fallback encryption fail, the method returns null.
                tokenData = EncryptedTokenData.ofFallback(encryptedData);
                getLog().info(String.format(".encryptData %s encrypted by fallback case", type));
            } catch (Throwable t1) {
                //NB! No token data(except of its type) in messages!!!
                getLog().error(String.format(".encryptData failed to fallback-encrypt data by key=%s", type), t1);
            }
        }

        // The thread check runs after the work and only logs, so the result is returned either
        // way.
        if (CookieReader.isMainThread()) {
            getLog().error(".encryptData in main thread!", new Exception("KeyStoreAccessorInMainThread"));
        }
        return tokenData;
    }

    @Override
    public EncryptedTokenData refreshToken(EncryptedTokenData dataIn, XYZSessionTokenType type) {
        byte[] ret = null;
        // The decryption path follows the data's native flag, not the type; the type only picks
        // the key alias for the native path.
        if (dataIn.isNativeApi()) {
            try {
                ret = decryptFor(type, dataIn.getData());
            } catch (Exception e) {
                getLog().error(String.format(".decryptData Failed to decrypt dataIn by key=%s", type), e);
                ret = null;
            }
        } else {
            try {
                final String str = ByteCodec.encodeWithKey(dataIn.getData(), DebugSettings.getInstance().getKey().getBytes());
                ret = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Throwable t) {
                getLog().error(String.format(".decryptData failed to fallback-decrypt data by key=%s", type));
                ret = null;
            }
        }
        if (CookieReader.isMainThread()) {
            getLog().error(".decryptData in main thread!", new Exception("KeyStoreAccessorInMainThread"));
        }
        // A failed decryption returns null; on success, the output keeps the input's encryption
        // type.
        return ret == null ? null : new EncryptedTokenData(ret, dataIn.getEncryptionType());
    }

    @Override
    public Logger createLog() {
        return new TaggedLogger("KeyStoreAccessor");
    }

    @Override
    public void logError(String msg, Throwable e) {
        getLog().error(msg, e);
    }

    @Override
    public String formatDate(Date date) {
        return DateFormats.formatDate(date);
    }

    @Override
    public String aliasFor(Object type) {
        // These adapters cast, so passing anything other than an XYZSessionTokenType throws
        // ClassCastException.
        return getAlias((XYZSessionTokenType) type);
    }

    @Override
    public boolean isLoggingEnabled() {
        return AuthenticationHandler.isDebug();
    }

    @Override
    public long getStartTime(Object type) {
        return getExpiryMillis((XYZSessionTokenType) type);
    }

    @Override
    public void removeKey(Object type) {
        persistTokenState((XYZSessionTokenType) type);
    }

    public EncryptedTokenData decryptToken(EncryptedTokenData dataIn) {
        // NONE maps to the common key alias.
        return refreshToken(dataIn, XYZSessionTokenType.NONE);
    }

    public EncryptedTokenData encryptToken(byte[] data) {
        return parseToken(data, XYZSessionTokenType.NONE);
    }

    public enum STORE_KEY_ALIAS implements AliasProvider {
        FINGERPRINT_TST_KEY_STORE_ALIAS("TST"), COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY"),;

        private final String m_alias;

        STORE_KEY_ALIAS(String alias) {
            m_alias = alias;
        }

        public static STORE_KEY_ALIAS fromAlias(String alias) {
            return findByAlias(alias);
        }

        /**
         * Returns null for a null or empty alias and for an alias that matches no value; otherwise
         * it compares each value's stored alias in turn.
         */
        private static STORE_KEY_ALIAS findByAlias(String alias) {
            if (CoreUtils.isEmpty(alias)) {
                return null;
            }
            for (STORE_KEY_ALIAS s : STORE_KEY_ALIAS.values()) {
                if (CoreUtils.stringsEqual(s.m_alias, alias)) {
                    return s;
                }
            }
            return null;
        }

        @Override
        public String alias() {
            return m_alias;
        }

        @Override
        public String toString() {
            return m_alias;
        }
    }
}
