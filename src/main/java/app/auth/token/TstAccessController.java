/*
 * Manages a locally stored session token that is unlocked through biometrics or a device PIN. It
 * decides when that token may be used, creates it after a suitable login, and refreshes it after a
 * successful biometric prompt. The stored token depends on a key-store key, chosen by getTstType
 * from the device's auth capabilities, whose certificate must still be valid. startBiometricAuth
 * creates a TstAuthCallback keyed by the start time. That callback rebuilds the token list,
 * keeping non-TST tokens and adding a refreshed TST token on success, and passes it to
 * AuthResultHandler.deliverTokens.
 */
package app.auth.token;

import android.content.Context;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenMasker;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.ConnectionErrorReason;
import control.LoginTelemetryBase;

import fingerprint.auth.AuthCallback;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import cookie.CookieReader;

import session.UserSession;

import shared.app.BaseClient;
import shared.app.WorkerThreadManager;

import sab.gt.shared.auth.biometric.IbBiometricManager;

import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.shared.persistent.TokenStorage;

import app.shared.util.BaseUIUtil;

import text.BigNumber;
import text.CoreUtils;

import utils.DateFormats;
import utils.MessageUtils;
import utils.SimulationState;

public class TstAccessController extends TokenController implements TokenController.TokenCallback {

    /**
     * Maximum token age, 604,800,000 ms (7 days), checked in isTimestampValid; the product fits in
     * an int.
     */
    public static long tokenTtlMillis = 7 * 24 * 60 * 60 * 1000;
    public static int keyValidityDays = 30;
    /**
     * When this simulation state is set, loadTouchData reverses the refreshed key bytes before
     * returning them.
     */
    public static final SimulationState corruptionTestTag = new SimulationState.UnsetSimulation("TST BYTE DATA CORRUPTION TO FAIL LOGIN:");
    /**
     * Replaced on each startBiometricAuth call, so only the most recent prompt's callback is
     * reachable through getAuthCallback.
     */
    public AuthCallback authCallback;

    @Override
    public String getTokenName() {
        return AuthTokenUtilities.getTstHardwareInfo();
    }

    @Override
    public String getTag() {
        return "TST: ";
    }

    @Override
    public void clearTokens() {
        // Storage can be null when persistence is unavailable, in which case nothing is cleared or
        // logged.
        TokenStorage storage = getTokenItem();
        if (storage != null) {
            storage.clearToken();
            getLogger().log("TstAccessController.clearTokenData", true);
        }
    }

    @Override
    public void onTokenError(String error) {
        getLogger().err(error);
        // Any token error also wipes the stored token, so a half-created or unusable token is not
        // retried.
        clearTokens();
    }

    @Override
    public LoadedTokenData readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        TokenStorage storage = getTokenItem();
        // Returns the stored token only when allowTstLogin, including its auto-reconnect check,
        // passes; the mode argument is ignored.
        return storage != null && allowTstLogin() ? storage.getToken() : null;
    }

    public boolean allowTstLogin() {
        return allowTstLogin(true);
    }

    /**
     * Passing false skips the auto-reconnect setting; isLoginWithTstReady uses that form.
     */
    public boolean allowTstLogin(boolean checkIsAutomatic) {
        if (!IbBiometricManager.isAnyAuthAvailable()) {
            return false;
        }
        if (checkIsAutomatic && !AppConfig.instance.getAutoReconnect()) {
            return false;
        }
        TokenStorage storage = getTokenItem();
        LoadedTokenData tstToken = (storage != null) ? storage.getToken() : null;
        if (tstToken == null) {
            return false;
        }
        // All five conditions must hold, but each is evaluated so the log line below can report
        // which one failed.
        boolean keyDataAvailable = !tstToken.getTokenData().isEmpty();
        boolean keyUserAvailable = CoreUtils.isNotBlank(storage.getUserName());
        boolean keyTimeStampValid = isTimestampValid(tstToken);
        boolean tstFamilyToken = isTypeUsable(tstToken.getTokenType());
        boolean hasValidKeyStoreKey = isStoreKeyValid(tstToken.getTokenType());
        boolean allowed =
                keyDataAvailable &&
                        keyUserAvailable &&
                        keyTimeStampValid &&
                        tstFamilyToken &&
                        hasValidKeyStoreKey;

        log(String.format("Can login with TST:%s->keyDataAvailable=%s, keyUserAvailable=%s, keyTimeStampValid=%s, tstFamilyToken=%s, hasValidKeyStoreKey=%s",
                        allowed,
                        keyDataAvailable,
                        keyUserAvailable,
                        keyTimeStampValid,
                        tstFamilyToken,
                        hasValidKeyStoreKey)
                , true);
        return allowed;
    }

    public void startBiometricAuth(AuthResultHandler callback) {
        // The current time becomes the callback's uid; the manager must echo it back in
        // authSucceed, or checkUid fails.
        authCallback = new TstAuthCallback(System.currentTimeMillis(), callback);
        BaseUIUtil.runOnUiOrPlatform(new IbBiometricManager(
                callback.getActivity(),
                authCallback)::authenticate);
        LoginTelemetryBase.getInstance().onXstStart();
    }

    public AuthCallback getAuthCallback() {
        return this.authCallback;
    }

    /**
     * Returns true only when a new key was generated, meaning tokens encrypted under the old key
     * are unusable and the caller should clear them.
     */
    public final boolean storeKeyForType(final XYZSessionTokenType type, final long validity, boolean forceCreate, Context context) {
        final boolean isKeyValid = isStoreKeyValid(type);
        if (!isKeyValid || forceCreate) {
            getKeyStore().generateKey(type, validity, true, context);
            return true;
        }
        return false;
    }

    public void generateStoreKey(Context context) {
        // Validity 0 and no forcing: a key is generated only if none is valid.
        generateStoreKeyIfNecessary(context, 0, false);
    }

    /**
     * @return Indication if clear is needed.
     */
    public boolean generateStoreKeyIfNecessary(Context context, long validDays, boolean forceCreate) {
        // Impact accounts never get a store key and report no clear needed.
        if (AllowedFeatures.isImpactAccount())
            return false;
        boolean clearTokens = false;
        XYZSessionTokenType type = getTstType();
        if (type != null) {
            clearTokens = storeKeyForType(type, validDays, forceCreate, context);
            // A new key makes the stored token unreadable, so it is cleared at once.
            if (clearTokens) {
                clearTokens();
            }
        } else {
            boolean isBiometricsOk = IbBiometricManager.isAnyAuthAvailable();
            boolean isPinOk = IbBiometricManager.isBiometryAvailable();
            MessageUtils.logWithFlag(String.format("TST: TstAccessController.generateStoreKeyIfNecessary no any TST token allowed: isLockOrBiometricsAvailable=%s, isBiometricsAvailable=%s", isBiometricsOk, isPinOk), true);
        }
        return clearTokens;
    }

    public boolean isLoginWithTstReady() {
        TokenStorage storage = getTokenItem();
        if (storage == null) {
            return false;
        }
        boolean result = allowTstLogin(false);
        // Beyond allowTstLogin, the token's user must match the current session user.
        return result && CoreUtils.stringsEqual(getApp().getSessionUserName(), storage.getUserName());
    }

    public final boolean hasValidTstKey() {
        final XYZSessionTokenType tstType = getTstType();
        return tstType != null && isStoreKeyValid(tstType);
    }

    public final boolean isStoreKeyValid(final XYZSessionTokenType type) {
        boolean ok = false;
        try {
            final KeyStore.PrivateKeyEntry pkEntry = getKeyStore().getKeyEntry(type);
            final X509Certificate cert = pkEntry == null ? null : (X509Certificate) pkEntry.getCertificate();
            final Date notAfter = cert != null && cert.getNotAfter() != null ? cert.getNotAfter() : null;
            // A key must outlive now by at least one minute: notAfter at now+90s gives l=30,000 ms
            // and is valid, while now+30s gives l=-30,000 and is not.
            final Long l = notAfter != null ? notAfter.getTime() - (System.currentTimeMillis() + 60 * 1000) : null;
            ok = l != null && l > 0;

            if (ok)
                log("KStore key valid till " + notAfter + " now:" + new Date(), isDebugEnabled());
            else
                log("KStore key NOT valid! " +
                        "'key null'=" + (pkEntry == null) +
                        " 'cert_null'=" + (cert == null) +
                        " 'cert_time_diff'=" + (l == null ? "null" : ((l / (60 * 1000)) + " minutes")), isDebugEnabled());
        } catch (Throwable ex) {
            // Any failure while reading the key store is logged and treated as an invalid key.
            getLogger().err("Failed to retrieve tst key!", ex);
        }
        return ok;
    }

    public final boolean isTypeUsable(final XYZSessionTokenType type) {
        boolean isTstAvailable = IbBiometricManager.isAnyAuthAvailable();
        if (isTstAvailable) {
            // A PIN token needs only some form of device auth, while a biometric token also
            // requires biometry to be available.
            boolean isPinSet = type == XYZSessionTokenType.TST_PIN_TOKEN;
            if (isPinSet) {
                return true;
            }
            boolean isBiometricsSet = IbBiometricManager.isBiometryAvailable();
            return isBiometricsSet && type == XYZSessionTokenType.TST_TOKEN;
        }
        return false;
    }

    public boolean isTstAvailable() {
        if (getKeyStore() == null || !IbBiometricManager.isAnyAuthAvailable()) {
            return false;
        }
        return hasValidTstKey();
    }

    public final TokenStorage getTokenItem() {
        PersistentStoreApi persistentApi = getPersistence();
        return persistentApi != null ? persistentApi.getTstStorage() : null;
    }

    public XYZSessionTokenType getTstType() {
        // Biometry available gives TST_TOKEN, only device lock gives TST_PIN_TOKEN, and no auth
        // gives null, which callers treat as no usable type.
        return IbBiometricManager.isAnyAuthAvailable() ? IbBiometricManager.isBiometryAvailable() ? XYZSessionTokenType.TST_TOKEN : XYZSessionTokenType.TST_PIN_TOKEN : null;
    }

    public final boolean isTimestampValid(LoadedTokenData tstToken) {
        long timestamp = tstToken.getTimeStamp();
        long now = System.currentTimeMillis();

        // Applies to both token types; a zero timestamp always exceeds the TTL, and the log
        // reports that case.
        if (now - timestamp > tokenTtlMillis) {
            log("timestamp failed TTL check! 0 stamp:" + (timestamp == 0), isDebugEnabled());
            return false;
        }
        if (tstToken.getTokenType() == XYZSessionTokenType.TST_PIN_TOKEN) {
            String details = String.format("(TST PIN timestamp=%s)", DateFormats.formatDate(new Date(timestamp)));
            // PIN tokens have a tighter window: stamped at 08:00, they pass until just before
            // 20:00 (43,200,000 ms later).
            boolean isValid = now < timestamp + (12 * 60 * 60 * 1000);
            log((isValid ? "pin timestamp valid" : "pin timestamp failed 12h check!") + details, isDebugEnabled());
            return isValid;
        }
        return true;
    }

    @Override
    public void onTokenProduced(BigNumber orgToken, BigNumber pcData, XYZSessionTokenType type) {
        // Without the PC-side data no session key can be derived, so storage is cleared instead.
        if (pcData == null) {
            onTokenError("PST created, while auth pc data is missing!");
            return;
        }
        UserSession session = getApp().getUserSession();
        if (!isSessionUsable(session != null ? session.getUser() : null)) {
            onTokenError("TST token creation not allowed by logged in user type halting!");
            return;
        }
        try {
            // The key is derived from both inputs, encrypted by the key store for this type, and
            // stored with the session user, current time and a SHA-1 label of the original token.
            byte[] tstData = deriveSessionKey(orgToken, pcData, getLogger());
            String shaTokenName = AuthTokenUtilities.sha1Hex(orgToken);
            EncryptedTokenData data = getKeyStore().parseToken(tstData, type);
            if (data != null) {
                TokenByteData tokenByteData = new TokenByteData(data.getData(), TokenByteData.ENCRYPTION.STORAGE);
                LoadedTokenData tokenData = new LoadedTokenData(getApp().getSessionUserName(), tokenByteData, type, System.currentTimeMillis(), 0, shaTokenName);
                getTokenItem().storeToken(tokenData);
                log(isDebugEnabled() ? String.format("saveTstKey \"%s\" was saved into persistence item \"%s\"", TokenMasker.maskToken(orgToken), tokenData.toString()) : TokenMasker.maskToken(orgToken), true);
            } else {
                onTokenError("Failed to produce TST for storage!");
            }
        } catch (Throwable ex) {
            getLogger().err("Failed to produce TST for storage!", ex);
            // Any exception during derivation or storage leaves no stored token behind.
            onTokenError("Failed to produce TST for storage!");
        }
    }

    @Override
    public void performLogin(MobileAuthParams params) {
        boolean isReadOnly = BaseClient.isReadOnlyAccount();
        TokenStorage storage = getTokenItem();
        // Clears when a valid token belongs to another user, or whenever the account is not
        // read-only.
        if ((storage != null && storage.hasValidToken() && !CoreUtils.stringsEqual(storage.getUserName(), getApp().getSessionUserName())) || !isReadOnly) {
            clearTokens();
        }
        // Only read-only accounts continue; others return after the tokens were cleared above.
        if (!isReadOnly) {
            BaseClient.getInstance().logAccountState("TstAccessController.onPaidLoggedIn: TST is restricted due next parameters: ");
            return;
        }
        // A new token is produced only for soft-token logins that request TST; the PIN flag
        // selects the PIN token type.
        if (params.shouldUseTst() && params.isSoftTokenOk() && AuthenticationHandler.isSoftToken()) {
            produceToken(AuthenticationHandler.getCurrentTokenValue(), this, params.isPinLogin() ? XYZSessionTokenType.TST_PIN_TOKEN : XYZSessionTokenType.TST_TOKEN);
            return;
        }
        // A login that itself used TST just syncs the stored token's timestamp instead of
        // producing a new one.
        if (params.getAuthMethod() == AuthMethod.TST) {
            syncTokenTimestamp(getTokenItem());
        }
    }

    public class TstAuthCallback implements AuthCallback {

        public long uid;
        public final AuthResultHandler callback;

        public TstAuthCallback(long callUid, AuthResultHandler callback) {
            super();
            this.uid = callUid;
            this.callback = callback;
        }

        /**
         * A mismatch is reported as a temporary failure, so the handler still receives the non-TST
         * tokens.
         */
        public final boolean checkUid(long uidResult) {
            boolean ok = uid == uidResult;
            if (!ok) {
                getLogger().err("UID check failed " + uid + "!=" + uidResult);
                authFailed("UID check failed!", uid, true);
            }
            return ok;
        }

        public final void finishAuth(XYZSessionTokenType type, AuthResultHandler callback) {
            // Builds a list with a refreshed TST token when loading succeeds, plus all non-TST
            // tokens from the handler's list; a failed load simply omits the TST token.
            LoadedTokenData token = loadTokenForAccess(TstAccessController.this, callback.getTokenList().getTstToken(), type);
            LoadedTokenDataList list = new LoadedTokenDataList();
            if (token != null) {
                list.addToken(token);
            }
            copyNonTstTokens(callback.getTokenList(), list);
            this.callback.deliverTokens(list);
        }

        @Override
        public void authFailed(String reason, long callId, boolean isTemporary) {
            LoadedTokenDataList list = new LoadedTokenDataList();
            // A temporary failure keeps the non-TST tokens; a permanent one delivers an empty
            // list.
            if (isTemporary) {
                copyNonTstTokens(callback.getTokenList(), list);
            }
            this.callback.deliverTokens(list);
        }

        @Override
        public void authFailed(int reason, String details, long callId, boolean isTemporary) {
            switch (reason) {
                case 5: // not reported as a telemetry error
                    break;
                default:
                    LoginTelemetryBase.getInstance().onError(ConnectionErrorReason.TST_FAILED);
            }

            authFailed(details, callId, isTemporary);
        }

        @Override
        public void authSucceedWithPin(long authResultId) {
            authSucceed(authResultId, XYZSessionTokenType.TST_PIN_TOKEN);
        }

        public final void authSucceed(long authResultId, XYZSessionTokenType type) {
            // Telemetry records the prompt end before the uid check, so mismatched results are
            // counted too.
            LoginTelemetryBase.getInstance().onXstEnd();
            if (checkUid(authResultId)) {
                WorkerThreadManager.Worker workerThreadManager = WorkerThreadManager.getWorker();
                // Mirrors deliverTokens: with cookies enabled and a worker present, token loading
                // runs on the worker instead of the callback thread.
                if (CookieReader.isEnabled() && workerThreadManager != null) {
                    workerThreadManager.post(() -> finishAuth(type, callback));
                } else {
                    finishAuth(type, callback);
                }
            }
        }

        @Override
        public void authSucceedWithFingerprint(long authResultId) {
            authSucceed(authResultId, XYZSessionTokenType.TST_TOKEN);
        }

        @Override
        public long callUid() {
            return uid;
        }

    }

    public static LoadedTokenData loadTokenForAccess(TstAccessController controller, LoadedTokenData tst, XYZSessionTokenType requestedType) {
        return controller.loadTouchData(tst, requestedType);
    }

    public final LoadedTokenData loadTouchData(LoadedTokenData original, XYZSessionTokenType requestedType) {
        //allways use requested type.
        LoadedTokenData result = null;
        try {
            boolean isTst = requestedType == XYZSessionTokenType.TST_TOKEN;
            // The stored record is re-encrypted for the requested type; a null original or
            // key-store failure ends in the catch and returns null.
            EncryptedTokenData tstKey = getKeyStore().refreshToken(original.toRecord(), requestedType);

            // Biometric tokens get a fresh timestamp, also written to storage, while PIN tokens
            // keep the original one, so their 12-hour window is not extended.
            long timestamp = isTst ? System.currentTimeMillis() : original.getTimeStamp();
            if (isTst) {
                TokenStorage storage = getTokenItem();
                if (storage != null) {
                    storage.setTimestamp(timestamp);
                }
            }
            if (corruptionTestTag.stateOr(false)) {
                byte[] srcData = tstKey.getData();
                byte[] trgData = new byte[srcData.length];
                // Reverses the byte order, for example {1,2,3} becomes {3,2,1}.
                for (int i = 0, j = srcData.length - 1; i < srcData.length; i++) {
                    trgData[j--] = srcData[i];
                }
                tstKey = EncryptedTokenData.ofNative(trgData);
            }

            // Marked PC_READY, unlike the STORAGE encryption used when the token is saved.
            TokenByteData tokenByteData = new TokenByteData(tstKey.getData(),
                    TokenByteData.ENCRYPTION.PC_READY);

            result = new LoadedTokenData(original.getUserName(), tokenByteData, requestedType, timestamp, original.getLabel());
            logDebug("Loaded:" + tstKey.getData().length);
        } catch (Throwable ex) {
            getLogger().err("Failed to load touch data!", ex);
        }
        return result;
    }

    /**
     * Adds every token from originalList whose type is not a TST type, leaving destList's existing
     * entries in place.
     */
    public static void copyNonTstTokens(LoadedTokenDataList originalList, LoadedTokenDataList destList ){
        for (LoadedTokenData token: originalList.values()) {
            if (!token.getTokenType().isTstToken()) {
                destList.addToken(token);
            }
        }
    }
}
