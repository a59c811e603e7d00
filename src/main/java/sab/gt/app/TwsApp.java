package sab.gt.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.raltara.service.PushCallback;
import com.raltara.service.PushService;

import app.client.PlatformBridge2;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.activity.login.LanguageManager;
import app.shared.persistent.AppConfig;
import digest.Md5Digest;
import digest.Sha1Digest;
import shared.app.CompressedPayload;
import shared.app.ConnectionWrapper;
import shared.app.CrashReporter;

/**
 * The Application. onCreate installs what nothing else in the tree installs: the service facade
 * (PlatformBridge2), the app context of AppContextFacade (PlatformContextDelegate over PlatformBridge),
 * the SHA-1 and MD5 digests of the auth layer, the socket connection and compressed payload factories
 * and the persistent app config.
 * It also installs the crash log writer (CrashReporter) and the app's Resources (AndroidResources).
 * The platform itself is started later by the startup activity (AppServices.initPlatform).
 * A storage failure during onCreate is kept as the last error, which LauncherActivity shows.
 */
public class TwsApp extends Application {

    private static TwsApp s_instance;
    private static volatile boolean s_ready;

    private Throwable m_lastError;
    private PushCallback m_pushCallback;
    private PushService m_pushService;

    /** Thrown (and kept as last error) when the stored app data can not be read. */
    public static class InvalidDataStateException extends RuntimeException {
        public InvalidDataStateException(Throwable cause) {
            super("Invalid device storage state: " + cause, cause);
        }
    }

    public static TwsApp getInstance() {
        return s_instance;
    }

    public static TwsApp instance() {
        return s_instance;
    }

    /** True once the application object exists. */
    public static boolean isInitialized() {
        return s_instance != null;
    }

    /** True once the launcher let the start continue (LauncherActivity.onContinue). */
    public static boolean isReady() {
        return s_ready;
    }

    public void setReady(boolean ready) {
        s_ready = ready;
    }

    public Throwable getLastError() {
        return m_lastError;
    }

    public void setLastError(Throwable error) {
        m_lastError = error;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        Log.i("aTws", "TwsApp.onCreate");

        CrashReporter.install(this);
        AndroidResources.initInstance(this);
        PlatformBridge2 bridge = new PlatformBridge2();
        AppServices.setServices(bridge);
        // the bridge is also the auth layer's service host (session tokens are kept encrypted through its token service)
        text.ServiceRegistry.setHost(bridge);
        Sha1Digest.install();
        Md5Digest.install();
        ConnectionWrapper.install();
        CompressedPayload.registerFactory();
        try {
            AppConfig.init(this);
        } catch (Throwable t) {
            Log.e("aTws", "TwsApp: persistent storage init failed", t);
            setLastError(new InvalidDataStateException(t));
        }
        // The app context behind utils.AppContextFacade (login telemetry, tokens, build modes),
        // made after the app config is loaded, which the bridge may read.
        utils.AppContextFacade.setDelegate(new app.client.PlatformContextDelegate(new app.client.PlatformBridge()));
        // the lists' sorter (AppContextFacade.getProfile: the orders and alerts lists); the bridge's default sorts nothing
        utils.AppContextFacade.setProfile(new app.shared.util.SortingHelper());
        LanguageManager.onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageManager.onAppConfigurationChanged(this);
    }

    /** Registers for system broadcasts; exported tells whether other apps may send them. */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        return registerReceiverCompat(receiver, filter, exported);
    }

    public Intent registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        return ContextCompat.registerReceiver(this, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void setPushService(PushCallback pushCallback) {
        m_pushCallback = pushCallback;
    }

    public PushService pushService() {
        return m_pushService;
    }

    /**
     * Starts the push service when a callback is set and the user is logged in, else stops it.
     * A non-null callback replaces the one set before.
     */
    public void startOrStopPushService(PushCallback pushCallback) {
        if (pushCallback != null) {
            m_pushCallback = pushCallback;
        }
        boolean wanted = m_pushCallback != null && AppServices.isInitialized() && AppServices.isLoggedIn();
        if (wanted && m_pushService == null) {
            m_pushService = PushService.start(this, m_pushCallback);
        } else if (!wanted) {
            disconnectPush();
        }
    }

    public void disconnectPush() {
        if (m_pushService != null) {
            m_pushService.stop();
            m_pushService = null;
        }
    }

    public shared.app.BaseTwsPlatform getPlatform() {
        return shared.app.BaseTwsPlatform.getInstance();
    }
}
