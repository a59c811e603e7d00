package common;

import android.content.Context;

import java.util.Map;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import app.alvonor.lorvavia.LorvaViaErrorDescriber;
import app.key.KeyErrorInfo;
import app.shared.persistent.AppConfig;
import core.AppSettings;
import ibkeyhost.LorvaViaHost;
import shared.app.BaseTwsPlatform;
import shared.app.DeviceInfo;
import text.AppLog;
import utils.DebugSettings;

/**
 * What the FYI notification library and the authenticator models get from the app: logging, the
 * context, the shared device accessor, the device country, the second-factor names and error texts.
 */
public final class AppContext {

    private static final AppContext s_instance = new AppContext();

    private final TaggedLogger logger = new TaggedLogger("FYI:");

    private AppContext() {
    }

    public static AppContext getInstance() {
        return s_instance;
    }

    public TaggedLogger getLogger() {
        return logger;
    }

    public Context getContext() {
        return AppSettings.getInstance().getContext();
    }

    public IPlatformAccessor getPlatformAccessor() {
        return AppSettings.getSharedInstance();
    }

    public void debug(String message) {
        AppLog.debug(message);
    }

    public void err(String message, Throwable cause) {
        AppLog.errorWithCause(message, cause);
    }

    /** A state the code does not expect: logged as an error. */
    public void reportIssue(String message) {
        AppLog.error(message);
    }

    public boolean extLogEnabled() {
        return AppLog.isExtLogEnabled();
    }

    public boolean isDebugBuild() {
        return DebugSettings.getInstance().isDebuggable();
    }

    /** The authenticator's own logging switch (AppConfig). */
    public boolean isVerboseLogging() {
        return AppConfig.instance != null && AppConfig.instance.isLoggingEnabled();
    }

    public String getCountryCode() {
        LorvaViaHost host = AppSettings.host();
        return host != null ? host.getCountryCode() : DeviceInfo.getCountryCode();
    }

    /** Second-factor type code -> name, as the login builds it. */
    public Map getSecondFactorMap() {
        LorvaViaHost host = AppSettings.host();
        return host != null ? host.buildAuthMethodMap() : null;
    }

    /** The authenticator talks to the HandyKey server (LorvaViaModel.getServerEnvironment): the allowed-features flag. */
    public boolean isHandyKeySupported() {
        return AlvoVik.LorvaViaClient.isHandyKeySupported(getPlatformAccessor());
    }

    public KeyErrorInfo toErrorInfo(KeyCallbackError error) {
        return new LorvaViaErrorDescriber(error);
    }

    public void post(Runnable runnable) {
        BaseTwsPlatform.post(runnable);
    }
}
