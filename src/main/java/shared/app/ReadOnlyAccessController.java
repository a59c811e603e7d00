/*
 * Keeps a permanent read-only session token (PST): it obtains the token through a login request,
 * stores a derived encrypted key in persistent storage, and reads it back decrypted through the
 * inherited cache. In runWithActivity, ReadOnlyCallback shows progress dialog 45 and Control sends
 * the login request. Then onUnrecognized asks for a PERM_TOKEN, and onTokenProduced saves it with
 * savePstKey before running the caller's action. Token errors clear persistent state and, when an
 * activity is given, show error dialog 46 with dialogMessage filled in. performLogin decides after
 * login whether to wipe that state or regenerate the token, and generateB2froAsync saves one on a
 * worker thread.
 */
package shared.app;

import android.app.Activity;

import app.auth.token.TokenController;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentStoreApi;
import app.shared.persistent.PstTokenStorage;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.persistent.TokenStorage;

import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.Control;

import login.AsyncAccessListener;
import login.UserCredentials;

import res.StringIds2;

import session.UserSession;

import text.BigNumber;
import text.CoreUtils;

import utils.BaseLogger;
import utils.MessageUtils;
import utils.TaggedValue;

import java.security.InvalidParameterException;

public class ReadOnlyAccessController extends TokenController {

    /**
     * Title and text for error dialog 46. ReadOnlyCallback.onTokenError sets it on the UI thread
     * just before showing that dialog.
     */
    public TaggedValue dialogMessage;

    /**
     * performLogin keeps the PST path open only for a read-only account whose last status code
     * differs from this value.
     */
    public static Integer requiredLevel = 1;
    public static Integer fallbackLevel = 2;

    public TaggedValue getDialogMessage() {
        return dialogMessage;
    }

    public static BaseClient getSessionController() {
        return getApp();
    }

    /**
     * Every token error and a restricted performLogin end up here. A missing persistence store is
     * tolerated, but the client's user tokens are cleared in every case.
     */
    public static void clearPersistentState() {
        final PersistentStoreApi p = getPersistence();
        if (null != p) p.onLogout();
        BaseClient.getInstance().clearUserTokens();
    }

    /**
     * Unlike clearPersistentState, this needs a persistence store. Marking the store for removal
     * makes a later runWithActivity restore the token instead of sending a login request.
     */
    public static void resetPersistentData() {
        getPersistentStore().disableReadOnlyAndMarkForRemoval();
        BaseClient.getInstance().clearUserTokens();
    }

    public static PstTokenStorage getPersistentStore() {
        return getPersistence().getPstStorage();
    }

    /**
     * These static helpers only forward to the given controller. ReadOnlyCallback and the worker
     * runnable in generateB2froAsync reach the controller's methods through them.
     */
    public static void reportStatus(ReadOnlyAccessController roac, final String msg, boolean log) {
        roac.logStatus(msg, log);
    }

    public static XYZSessionTokenType getPermTokenType(ReadOnlyAccessController roac) {
        return roac.getPermTokenTypeValue();
    }

    public static void performAuthAction(ReadOnlyAccessController roac, String dataToAuthorize, TokenCallback callback, XYZSessionTokenType tokenType) {
        roac.produceTokenFromPc(dataToAuthorize, callback, tokenType);
    }

    /**
     * Returns the derived key from savePstKey, or null when saving was refused or derivation gave
     * nothing.
     */
    public static byte[] savePermToken(ReadOnlyAccessController roac, BigNumber token, BigNumber permToken) {
        return roac.savePstKey(token, permToken);
    }

    public static void setDialogMessage(ReadOnlyAccessController roac, TaggedValue val) {
        roac.dialogMessage = val;
    }

    public void showErrorDialog(final String message) {
        // The callback has no success action, so showing the error also runs clearPersistentState
        // before dialog 46 appears on the current activity.
        new ReadOnlyCallback(null, getActivity()).onTokenError(message);
    }

    public Integer getAccountLevel() {
        Integer retval = null;

        // Stays null until the app reports a ready session, so callers must handle a missing
        // level.
        if (getApp().isSessionReady()) {
            retval = getControl().getLastStatusCode();
        }
        return retval;
    }

    public boolean isSessionActive() {
        final PersistentStoreApi p = getPersistence();
        // In an internal build any existing persistence store counts as active, even without a PST
        // key.
        return p != null && (p.hasPstKey() || AllowedFeatures.isInternalBuild());
    }

    public void runWithReadAccess(final Runnable runnable) {
        this.runWithActivity(runnable, getActivity());
    }

    public void runWithActivity(final Runnable runnable, final Activity activity) {
        final ReadOnlyCallback callback = new ReadOnlyCallback(runnable, activity);
        // Without auth data the request fails at once, and that failure also clears persistent
        // state.
        if (AuthenticationHandler.getAuthData() == null) {
            callback.onTokenError("Read only access requested, while auth data is missing!");
        } else if (getPersistentStore().isMarkedForRemoval()) {
            // A store marked for removal skips the login entirely. The runnable runs only if a
            // token could be restored, and a failed restore reports nothing.
            if (getPersistentStore().restoreToken() != null && runnable != null) {
                runnable.run();
            }
        } else {
            // The progress dialog is shown first. The callback then finishes the flow through
            // onUnrecognized, onTokenProduced or onError.
            callback.showProgressDialog();
            Control.instance().sendLoginRequest(callback);
        }
    }

    public final byte[] savePstKey(BigNumber token, BigNumber permToken)
    {
        // first verify that saving read-only data is allowed for the current user
        final UserSession session = getApp().getUserSession();
        // A missing session gives a null user, which then goes to isSessionUsable.
        final UserCredentials user = session != null ? session.getUser() : null;
        // An unusable session wipes read-only data and returns null. The two demo checks only pick
        // which message is logged.
        if (!isSessionUsable(user)) {
            getPersistence().clearReadOnlyData();
            if (UserCredentials.isDemoAvailable(user)) {
                MessageUtils.logWithFlag("mapProdToPaper-ReadOnlyAccessController: Ignored to save Permanent token/pc due PROD login with PAPER mode", true);
            } else if (UserCredentials.isTwsDemo(user)) {
                MessageUtils.logWithFlag("modDemoUser-ReadOnlyAccessController: Ignored to save Permanent token/pc due login with SHARED DEMO user", true);
            }
            return null;
        }
        // A logged-in account that is not read-only may not keep a PST either. Its state is logged
        // and null is returned.
        if (Control.instance().isLoggedIn() && !BaseClient.isReadOnlyAccount()) {
            getPersistence().clearReadOnlyData();
            BaseClient.getInstance().logAccountState("ReadOnlyAccessController.savePst: PST is restricted due:");
            return null;
        }
        // retval stays null if derivation throws. If a later step such as storeToken throws, the
        // derived key is still returned. Every throwable is caught here, so only failures before
        // this point reach callers.
        byte[] retval = null;
        // Only this masked form of the token goes into the log messages below.
        final String tokenStr = XYZSessionToken.maskToken(token);
        final BaseLogger logger = getLogger();
        try {
            retval = TokenController.deriveSessionKey(token, permToken, logger);
            final String userLogin = BaseClient.getInstance().getLoginName();
            // The record is labelled with sha1Hex of the session token and owned by the current
            // login name.
            final LoadedTokenData td = buildPstToken(retval, userLogin, AuthTokenUtilities.sha1Hex(token));
            if (null != td) {
                getPersistentStore().storeToken(td);
                // The login name is remembered as the read-only user only after the record was
                // stored.
                AppConfig.INSTANCE.setRoUname(userLogin);
                logger.log(String.format("savePstKey:Latest pst saved \"%s\" into persistence item \"%s\"", tokenStr, td));
            }
            else clearTokens();
        }
        catch (final Throwable t) {
            // A coding failure of the key derivation arrives undeclared (SessionCoding throws it sneakily).
            if (t instanceof SessionCoding.CodingException) {
                // Checked first so that coding failures get their own message; anything else falls
                // to the general log line.
                logger.err(String.format("saveStKey:Failed due broken store-token producing %s", tokenStr), t);
            } else {
                logger.err("savePstKey:Failed to save \"PST\"="+ tokenStr, t);
            }
        }
        return retval;
    }

    public LoadedTokenData buildPstToken(final byte[] token, final String userLogin, final String label) {
        LoadedTokenData retval = null;
        // A null key gives a null record, which makes savePstKey call clearTokens.
        if (null != token) {
            final XYZSessionTokenType tokenType = getPermTokenTypeValue();
            EncryptedTokenData encryptedData = getKeyStore().parseToken(token, tokenType);
            // The bytes are tagged STORAGE here, and readTokens rewraps the decrypted bytes as
            // PC_READY.
            final TokenByteData data = new TokenByteData(encryptedData.getData(), TokenByteData.ENCRYPTION.STORAGE);
            // 4 marks a token encrypted in fallback mode
            final long flags = encryptedData.isFallback() ? 4L : 0L;
            // The timestamp is creation time in milliseconds. flags fills the slot that readTokens
            // reads back through getMaskId, so a fallback record carries 4 there.
            retval = new LoadedTokenData(userLogin, data, tokenType, System.currentTimeMillis(),flags, label);
        }
        return retval;
    }

    public void completeLogin(final UserCredentials user) {
        // Tokens are cleared on the credentials before the app applies them.
        user.clearTokens();
        getApp().applyCredentials(user);
    }

    public final XYZSessionTokenType getPermTokenTypeValue(){
        return XYZSessionTokenType.PERM_TOKEN;
    }

    @Override
    public String getTag() {
        return "PST: ";
    }

    @Override
    public LoadedTokenData readTokens(final LoadedTokenDataList.ReadTokensMode mode) {
        final TokenStorage pstStorage = getPersistentStore();
        // Without a valid stored token the method returns null and leaves the cache untouched.
        if (!pstStorage.hasValidToken()) {
            logStatus("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
            return null;
        }
        final LoadedTokenData permTokenRec = pstStorage.getToken();
        // A non-null cached result skips decryption entirely.
        LoadedTokenData retval = getCachedToken(mode, permTokenRec);
        if (null != retval) return retval;
        final BaseLogger logger = getLogger();
        EncryptedTokenData data = null;
        try {
            data = getKeyStore().refreshToken(permTokenRec.toRecord(), permTokenRec.getTokenType());
        } catch (final Throwable t) {
            // A decryption failure is only logged; data stays null, so the method returns null.
            logger.err("loadInitialTokenData failed to decrypt" + permTokenRec, t);
        }
        if (null != data) {
            final TokenByteData tokenByteData = new TokenByteData(data.getData(), TokenByteData.ENCRYPTION.PC_READY);
            // The copy keeps the stored name, type, timestamp, mask id and label, and swaps in the
            // decrypted bytes as PC_READY.
            retval = new LoadedTokenData(permTokenRec.getUserName(), tokenByteData, permTokenRec.getTokenType(), permTokenRec.getTimeStamp(), permTokenRec.getMaskId(), permTokenRec.getLabel());
            if (logger.extLogEnabled())
                logger.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", retval));
        }
        // This runs even when decryption failed, so a null result is recorded against this stored
        // record too.
        setCachedToken(retval, permTokenRec);
        return retval;
    }

    @Override
    public void clearTokens() {
        // The shared storage may be absent, yet the log entry and clearCache still run.
        final SharedPersistentStorage spst = SharedPersistentStorage.getInstance();
        if (null != spst) {
            spst.clearReadOnlyData();
        }
        getLogger().log("ReadOnlyAccessController.clearTokenData", true);
        clearCache();
    }

    @Override
    public void performLogin(final MobileAuthParams params) {
        // For example, a read-only account whose last status code is 2 makes the inner test true,
        // so isRo is false and the PST branch runs. Any non-read-only account, or a status code
        // equal to requiredLevel (1), makes isRo true and clears all persistent state.
        final boolean isRo = !(BaseClient.isReadOnlyAccount() && !CoreUtils.objectsEqual(requiredLevel, getControl().getLastStatusCode()));
        if (isRo) {
            MessageUtils.logWithFlag("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);
        }
        if (isRo) {
            clearPersistentState();
        }
        else {
            // Read-only counts as enabled when a PST key exists (or in an internal build) or when
            // the config enables read-only login.
            final boolean enableReadOnly = isSessionActive() || AppConfig.INSTANCE.getEnableReadOnlyLogin();
            if (enableReadOnly) {
                // disable ro login adv info dialog
                AppConfig.INSTANCE.setReadOnlyAccessAdShown(true);
            }
            final UserSession session = AppServices.getInstance().getUserSession();
            // A null session means no demo user, so only the other conditions can allow
            // regeneration.
            final boolean allowDemoPste = session != null && UserCredentials.isDemoAvailable(session.getUser());
            if (enableReadOnly || allowDemoPste) {
                // A demo user always takes this path. Otherwise regeneration needs an explicit
                // request in params and a soft token.
                boolean regeneratePste = allowDemoPste;
                if (!regeneratePste) {
                    regeneratePste = params != null && params.isRegenerateRequested() && AuthenticationHandler.isSoftToken();
                }
                if (regeneratePste) {
                    if (allowDemoPste) {
                        // For a demo user no token is produced; the read-only data is wiped
                        // instead, as savePstKey would refuse to store it anyway.
                        getPersistence().clearReadOnlyData();
                    }
                    else {
                        // The new PERM_TOKEN comes from the current token value, and the callback
                        // saves it on success.
                        produceToken(AuthenticationHandler.getCurrentTokenValue(), new TokenCallback() {

                            @Override
                            public void onTokenProduced(final BigNumber token, final BigNumber permToken, XYZSessionTokenType tokenType) {
                                try {
                                    savePermToken(ReadOnlyAccessController.this, token, permToken);
                                    MessageUtils.logWithFlag("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
                                } catch (final RuntimeException e) {
                                    // savePstKey logs its own coding failures; what leaves it is a failure before the save.
                                    onTokenError(e.getMessage());
                                }
                            }

                            @Override
                            public void onTokenError(final String message) {
                                // The callback has no activity, so this clears persistent state
                                // but shows no dialog.
                                new ReadOnlyCallback(null, null).onError(message);
                                MessageUtils.logError(message);
                            }
                        }, getPermTokenTypeValue());
                    }
                }
            }
        }
    }

    @Override
    public String getTokenName() {
        return AuthTokenUtilities.getPermHardwareInfo();
    }

    public class ReadOnlyCallback implements AsyncAccessListener, TokenCallback {
        public final Activity activity;
        public final Runnable successAction;

        /**
         * The marker argument is ignored; this builds the same callback as the two-argument
         * constructor.
         */
        public ReadOnlyCallback(final Runnable successAction, final Activity activity, final AbstractMarkerXX marker) {
            this(successAction, activity);
        }

        public ReadOnlyCallback(final Runnable successAction, final Activity activity) {
            this.successAction = successAction;
            this.activity = activity;
        }

        @Override
        public void onError(String message) {
            onTokenError(message);
        }

        @Override
        public void onUnrecognized(String dataToAuthorize) {
            // The login request asked for authorization data. A PERM_TOKEN is produced from it
            // with this callback as receiver, so the result comes back to onTokenProduced or
            // onTokenError.
            performAuthAction(
                    ReadOnlyAccessController.this,
                    dataToAuthorize,
                    this,
                    getPermTokenType(ReadOnlyAccessController.this));
        }

        @Override
        public long getTimeout() {
            // Thirty seconds, in milliseconds.
            return 30000L;
        }

        /**
         * Nothing to reset, as the callback holds only final fields.
         */
        @Override
        public void reset() {

        }

        @Override
        public void onTokenProduced(final BigNumber token, final BigNumber permToken, final XYZSessionTokenType tokenType) {
            // Progress dialog 45 is removed before the result is checked, so it closes whatever
            // the outcome.
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 45: progress dialog
                        activity.removeDialog(45);
                    }
                });
            }
            // The derived key needs the permanent token, so a missing one is reported as an error
            // and nothing is saved.
            if (null == permToken) {
                onTokenError("Read Only access arrived, while auth pc data is missing!");
                return;
            }
            // The handler processes the permanent token value before the key is derived and
            // stored.
            AuthenticationHandler.processTokenValue(permToken);
            try {
                // successAction runs whenever savePermToken returns normally, including when it
                // refused to store and returned null.
                savePermToken(ReadOnlyAccessController.this, token, permToken);
                if (null != successAction) successAction.run();
            }
            catch (final InvalidParameterException ipe) {
                MessageUtils.logErrorWithCause("pst fail", ipe);
                onTokenError("pst fail");
            }
            catch (final RuntimeException ce) {
                // savePstKey logs its own coding failures; what leaves it is a failure before the save.
                MessageUtils.logErrorWithCause("pst fail", ce);
                onTokenError("pst fail");
            }
        }

        @Override
        public void onTokenError(final String message) {
            MessageUtils.logError("RO failed: " + message);
            // Persistent state is cleared on the calling thread before any UI work is queued.
            clearPersistentState();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                        // The message has to be set before showDialog(46), because that dialog
                        // shows dialogMessage. The title comes from the string resources.
                        setDialogMessage(ReadOnlyAccessController.this,
                                new TaggedValue(AndroidResources.getString(StringIds2.readOnlyFailedTitle), message));
                        // 46: error dialog showing the dialog message
                        activity.showDialog(46);
                    }
                });
            }
        }

        public void showProgressDialog() {
            // Does nothing without an activity; the dialog is shown on the UI thread.
            if (null != activity) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(45);
                }
            });
        }
    }

    // runs the token generation on the worker
    public void generateB2froAsync(final BaseAuthProcessor pcc) {
        // The whole sequence runs on the shared worker thread, and only the log reports the
        // outcome.
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                reportStatus(ReadOnlyAccessController.this, "On B2FRO click processing!", true);
                // The current token value becomes the second argument of savePstKey below.
                final BigNumber scrambledData = AuthenticationHandler.getCurrentTokenValue();
                final BigNumber permToken = pcc.buildToken();
                // A null permanent token from the processor is only logged; nothing is saved.
                if (null != permToken) {
                    try {
                        // Arguments are passed in the order (permToken, scrambledData), the
                        // reverse of onTokenProduced, which passes (token, permToken).
                        final byte[] pst = savePermToken(ReadOnlyAccessController.this, permToken, scrambledData);
                        // pst may be null when savePstKey refused the save or the derivation
                        // failed, and it is passed on as it is.
                        getSessionController().updateUserCredentials(pst);
                    } catch (Exception e) {
                        // Any exception from saving or updating the credentials is caught here and
                        // only logged.
                        MessageUtils.logErrorWithCause("Failed to save B2FRO!", e);
                    }
                } else {
                    MessageUtils.logError("B2FRO failed to generate!");
                }
            }
        });
    }

    /** Status of the token handling; with log it goes to the app log, else to the debug log. */
    public void logStatus(String msg, boolean log) {
        if (log) {
            text.AppLog.log(msg);
        } else {
            utils.MessageUtils.logDebug(msg);
        }
    }
}
