/*
 * Implements a platform interface (declared as RoundingUtils) that shared login and connection
 * code calls into. Most methods delegate to app singletons such as AppConfig, FeatureManager,
 * BaseClient and the persistent storages for flags and settings. Others turn keystore encryption
 * into Base64 payloads, adapt SSO parameter requests, open the login messages screen and queue
 * dialogs. The instance holds three telemetry managers created with it and handed out by the
 * getters, the most recent SSO listener, and a replaceable crypto provider.
 */
package app.client;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.LinkType;

import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

import app.config.DialogFactory;

import control.LoginTelemetryBase;
import control.LoginTelemetryCallback;

import dialogs.DialogsQueue;
import dialogs.QueueItem;

import app.fyi.FyiConfigFactory;

import login.UserCredentials;

import sab.gt.activity.completelogin.CompleteLoginCQEMessagesActivity;
import sab.gt.app.TwsApp;
import sab.gt.fyi.FYIConfigurationFactory;
import sab.gt.impact.userapplstatus.UserApplicationStateManager;
import app.shared.activity.base.RoRwSwitchLogic;
import shared.app.Analytics;
import shared.app.BaseClient;
import shared.app.DeviceInfo;
import shared.app.FeatureManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;
import app.shared.web.ImpactRemoteApi;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoListener;

import app.login.telemetry.LoginTelemetryManager;
import app.login.telemetry.OauthTelemetryManager;
import app.login.telemetry.SsoTelemetryManager;

import text.CoreUtils;
import text.Logger;

import uar.UserAccessRight;

import app.uar.UarDataManager;

import app.user.UserStorageInitializer;

import utils.AsyncProcessor;
import utils.MessageUtils;
import utils.NoOpListener;
import utils.RoundingUtils;
import utils.StringCallback;

import app.webapp.WebAppUrlHolder;

import java.util.Map;

public class PlatformBridge implements RoundingUtils {
    /**
     * Created once per bridge and always returned by getLoginTelemetry, so every caller shares
     * this one instance; the two fields below work the same for SSO and OAuth.
     */
    public final LoginTelemetryBase controlSettings = new LoginTelemetryManager();
    public final SsoTelemetryManager sessionState = new SsoTelemetryManager();
    public final OauthTelemetryManager sessionCache = new OauthTelemetryManager();
    /**
     * Replaced on every requestSsoParameters call, so only the most recent adapter stays
     * referenced here.
     */
    public RestWebAppSsoParamsMgr.ISsoParametersListener ssoListener;
    /**
     * Stays a NoOpListener until setCryptoProvider replaces it.
     */
    public AsyncProcessor cryptoProvider = new NoOpListener();

    @Override
    public boolean isPrimaryToken() {
        return FeatureManager.INSTANCE.isPrimaryToken();
    }

    @Override
    public boolean isSecondaryToken() {
        return FeatureManager.INSTANCE.isSecondaryToken();
    }

    @Override
    public String getEncryptedClientName() {
        return BaseClient.getInstance().getEncryptedClientName();
    }

    @Override
    public boolean isUpgradeToShortTokenHashes() {
        return AppConfig.instance.getUpgradeToShortTokenHashes();
    }

    @Override
    public void requestSsoParameters(final SsoListener listener, boolean skipCache) {
        // The adapter turns SsoParams into SsoListener calls: valid params give onParams(url,
        // token), and invalid ones go to the error path.
        ssoListener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {

            @Override
            public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams params) {
                if (params.isValid()) {
                    listener.onParams(params.getUrl(), params.getToken());
                } else {
                    // Invalid params go through onSsoError, so the listener receives the message
                    // through onUrl and never gets onParams.
                    onSsoError("Token in invalid", RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode.MISCONFIGURATION);
                }
            }

            @Override
            public void onSsoError(String message, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode statusCode) {
                // The error code is dropped here; the listener only sees the message text.
                listener.onUrl(message);
            }
        };
        // Always requests the REUTERS2 SSO type with the application context; skipCache is passed
        // through unchanged.
        RestWebAppSsoParamsMgr.requestParameters(TwsApp.getInstance().getApplicationContext(),
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                ssoListener,
                skipCache);
    }

    @Override
    public EncryptedPayload encryptString(String str) {
        // A null or empty string returns null without encrypting. An encoding failure is logged
        // and also returns null.
        byte[] rawBytes = null;
        try {
            if (CoreUtils.isNotEmpty(str)) {
                rawBytes = str.getBytes("UTF-8");
            }
        } catch (Exception e) {
            MessageUtils.logException(e);
        }
        if (rawBytes == null) {
            return null;
        }
        // Encrypts with the in-memory token type. Base64.DEFAULT wraps long output with line
        // breaks, which Base64.decode with DEFAULT accepts again in decryptString.
        EncryptedTokenData ett = BaseClient.getInstance().getKeyStoreAccessor().encrypt(rawBytes, XYZSessionTokenType.K_IN_MEMORY);
        String encryptedPayload = Base64.encodeToString(ett.getData(), Base64.DEFAULT);
        // The payload keeps the encryption type next to the Base64 text so decryptString can
        // rebuild the same EncryptedTokenData.
        return new EncryptedPayload(ett.getEncryptionType(), encryptedPayload);

    }

    @Override
    public String decryptString(EncryptedPayload encryptedPayload) {
        if (encryptedPayload == null) {
            return null;
        }
        // Reverses encryptString: Base64-decode, rewrap with the stored encryption type, then
        // decrypt with the same key store accessor.
        byte[] bytesFromBase64 = Base64.decode(encryptedPayload.getPayload(), Base64.DEFAULT);
        EncryptedTokenData ett = new EncryptedTokenData(bytesFromBase64, encryptedPayload.getEncryptionType());
        ett = BaseClient.getInstance().getKeyStoreAccessor().decrypt(ett);
        String rawStr = null;
        // A null decrypt result gives null, and a UTF-8 decoding failure is logged and also gives
        // null.
        if (ett != null) {
            byte[] rawBytes = ett.getData();
            try {
                rawStr = new String(rawBytes, 0, rawBytes.length, "UTF-8");
            } catch (Exception e) {
                MessageUtils.logException(e);
            }
        }
        return rawStr;
    }

    @Override
    public void setCryptoProvider(AsyncProcessor provider) {
        cryptoProvider = provider;
    }

    @Override
    public AsyncProcessor getCryptoProvider() {
        return cryptoProvider;
    }

    @Override
    public LoginTelemetryBase getLoginTelemetry() {
        return controlSettings;
    }

    @Override
    public LoginTelemetryCallback getSsoTelemetry() {
        return sessionState;
    }

    @Override
    public LoginTelemetryCallback getOauthTelemetry() {
        return sessionCache;
    }

    @Override
    public void setBaseUrl(LinkType linkType, String url) {
        AppConfig.instance.setBaseUrl(linkType, url);
    }

    @Override
    public boolean isTldFailoverEnabled() {
        // TLD failover is always reported as enabled, whatever the configuration.
        return true;
    }

    @Override
    public void resetApplicationState() {
        UserApplicationStateManager.getManagerInstance().reset();
    }

    @Override
    public boolean isFirstTimeUser(UserCredentials userCredentials) {
        return UserStorageInitializer.isFirstTimeUser(userCredentials);
    }

    @Override
    public FyiConfigFactory getFyiConfigFactory() {
        return FYIConfigurationFactory.INSTANCE;
    }

    @Override
    public WebAppUrlHolder getWebAppUrlHolder() {
        return UserPersistentStorage.getInstance();
    }

    @Override
    public boolean isImpactBuildSimulation() {
        return AppConfig.instance.getImpactBuildSimulation();
    }

    @Override
    public boolean isPartnerBuildSimulation() {
        return AppConfig.instance.getPartnerBuildSimulation();
    }

    @Override
    public boolean isAlvoNorSimulation() {
        return AppConfig.instance.getAlvoNorSimulation();
    }

    @Override
    public boolean isSimulateCcpPwdLogin() {
        // True only when the country override is enabled and the config flag is also set.
        return DeviceInfo.isCountryOverrideEnabled() && AppConfig.instance.getSimulateCcpPwdLogin();
    }

    @Override
    public boolean isAccountReady() {
        return BaseClient.isAccountReady();
    }

    @Override
    public CharSequence bidiWrap(String bStr) {
        return BaseUIUtil.bidiWrapDefault(bStr);
    }

    @Override
    public String stripBidiChars(String str) {
        return BaseUIUtil.stripBidiChars(str);
    }

    @Override
    public String buildSymbolList(String code) {
        return BaseUIUtil.buildSymbolList(code);
    }

    @Override
    public void sendWebRequest(String targetUrl, String tokenId, String tokenData, Map<String, String> jsonHdrs, Map<String, Object> jsonParms, StringCallback callback) {
        ImpactRemoteApi.sendRequest(TwsApp.getInstance().getApplicationContext(), targetUrl, tokenId, tokenData, jsonHdrs, jsonParms, callback);
    }

    @Override
    public void openLoginMessages(String message, Logger logger) {
        // Fall back to the application context when no activity is shown
        Context context = DialogFactory.getCurrentActivity();
        if (context == null) {
            context = TwsApp.getInstance().getApplicationContext();
        }
        // The messages screen is started from inside the callback given to
        // startIfAuthorizedWithProvider, using the context that callback receives.
        if (context != null) {
            RoRwSwitchLogic.startIfAuthorizedWithProvider(context, null, (ctx) -> {
                openCqeLoginMessages(message, (Context) ctx);
            });
        } else {
            // Only reached when neither a current activity nor an application context is
            // available; the message is then dropped.
            logger.err(".openCQELoginMessages no context found. Login messages will not be opened");
        }
    }

    public static void openCqeLoginMessages(String message, Context context) {
        CompleteLoginCQEMessagesActivity.startActivity(context, message);
    }

    @Override
    public void setTelemetryUrl(String url) {
        AppConfig.instance.setRestTelemetryUrl(url);
    }

    @Override
    public void enqueueDialog(QueueItem item) {
        // The item is enqueued before the broadcast, so receivers of dialogAddedAction already
        // find it in the queue.
        DialogsQueue.getInstance().enqueue(item);
        Intent intent = new Intent(DialogsQueue.dialogAddedAction);
        LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void logAbFeatures() {
        Analytics.logEvent(Analytics.Event.AB_FEATURES);
    }

    @Override
    public boolean hasTaxBasisDeclarationRight() {
        return UarDataManager.INSTANCE.hasAccessRight(UserAccessRight.TAX_BASIS_DECLARATION);
    }

    @Override
    public void setUpgradeToShortTokenHashes(boolean flag) {
        AppConfig.instance.setUpgradeToShortTokenHashes(flag);
    }

    @Override
    public String getSimulatedPushProtocol() {
        return AppConfig.instance.getSimulatedGooglePushProtocol();
    }

    @Override
    public void runOnUi(Runnable task) {
        BaseUIUtil.runOnUiOrPlatform(task);
    }
}
