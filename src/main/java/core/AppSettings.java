package core;

import android.content.Context;

import AlvoVik.IPlatformAccessor;
import AlvoVik.PhoneType;
import app.config.AppServices;
import app.shared.persistent.AppConfig;
import common.AppContext;
import common.RecoveryStore;
import ibkeyhost.LorvaViaHost;
import lorvavia.LorvaViaPlatformAccessor;
import text.AppLog;

/**
 * What the authenticator (LorvaVia) models read from the app: its context and logging, the shared
 * device accessor, the recovery store, the build switches and the app context. One object; config()
 * and instance() return it as well. (common.AppSettings and settings.AppSettings are this class under
 * the names some callers import.)
 */
public class AppSettings {
    private static final AppSettings s_instance = new AppSettings();
    private static final BuildSettings s_buildSettings = new BuildSettings();
    private static LorvaViaPlatformAccessor s_sharedAccessor;

    protected AppSettings() {
    }

    public static AppSettings getInstance() {
        return s_instance;
    }

    public static AppSettings instance() {
        return s_instance;
    }

    public static AppSettings config() {
        return s_instance;
    }

    public static BuildSettings getBuildSettings() {
        return s_buildSettings;
    }

    public static AppContext getAppContext() {
        return AppContext.getInstance();
    }

    /** The device accessor shared by the app's authenticator models. */
    public static synchronized LorvaViaPlatformAccessor getSharedInstance() {
        if (s_sharedAccessor == null) {
            s_sharedAccessor = new LorvaViaPlatformAccessor(AppServices.environment().getContext());
        }
        return s_sharedAccessor;
    }

    public static RecoveryStore storage() {
        return new RecoveryStore(AppConfig.instance, getSharedInstance());
    }

    /** The app's authenticator host (PlatformBridge2), or null before the app is set up. */
    public static LorvaViaHost host() {
        Object services = AppServices.environment();
        return services instanceof LorvaViaHost ? (LorvaViaHost) services : null;
    }

    public Context getContext() {
        return AppServices.environment().getContext();
    }

    public boolean extLogEnabled() {
        return AppLog.isExtLogEnabled();
    }

    public void debug(String message) {
        AppLog.debug(message);
    }

    public void log(String message, boolean forceLog) {
        AppLog.logWithFlag(message, forceLog);
    }

    public void err(String message, Throwable cause) {
        AppLog.errorWithCause(message, cause);
    }

    public IPlatformAccessor platformAccessor() {
        return getSharedInstance();
    }

    /** The user or the server asked for a recovery of the authenticator (AppConfig RECOVERY_NEEDED). */
    public boolean isRecoveryRequested() {
        return AppConfig.instance != null && AppConfig.instance.getBoolean("RECOVERY_NEEDED");
    }

    public String phoneTypeName(PhoneType phoneType) {
        LorvaViaHost host = host();
        return host != null ? host.getPhoneTypeLabel(phoneType) : phoneType.name();
    }
}
