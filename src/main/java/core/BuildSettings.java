package core;

import app.shared.persistent.AppConfig;
import utils.DebugSettings;

/**
 * Build and QA switches of the authenticator: which server it talks to and the simulated action delay.
 */
public class BuildSettings {

    /** Dev-mode builds talk to the internal authenticator server. */
    public boolean useLiveServer() {
        return !DebugSettings.getInstance().isDevMode();
    }

    /** The QA switch of the authenticator settings picks the QA server. */
    public boolean useTestServer() {
        return AppConfig.instance != null && AppConfig.instance.isAuthKeyQaMode();
    }

    /** Seconds each authenticator action sleeps first (QA simulation), 0 for none. */
    public int getActionDelaySec() {
        return AppConfig.instance != null ? AppConfig.instance.getAuthKeySleep() : 0;
    }
}
