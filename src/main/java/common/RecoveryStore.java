package common;

import AlvoVik.IPlatformAccessor;
import app.shared.persistent.AppConfig;

/**
 * The authenticator recovery state: kept by the app's configuration (UUID flags, simulation
 * switch, activation record).
 */
public class RecoveryStore {
    private final AppConfig config;
    private final IPlatformAccessor accessor;

    public RecoveryStore(AppConfig config, IPlatformAccessor accessor) {
        this.config = config;
        this.accessor = accessor;
    }

    /**
     * The app recorded its authenticator activation (AppConfig LORVAVIA_ACTIVATED). The device store
     * may still say "activated" without it (e.g. restored data), which is when the UUID is checked.
     */
    public boolean isKeyStored() {
        return config != null && config.getBoolean("LORVAVIA_ACTIVATED");
    }

    public boolean isRecoveryPending() {
        return config != null && config.hasRecoveryUuid();
    }

    public void setUuidChanged(boolean changed) {
        config.setUuidChanged(changed);
    }

    /** An unregistered UUID needs the UUID recovery. */
    public void setUuidRegistered(boolean registered) {
        config.setUuidRecoveryNeeded(!registered);
    }

    public boolean simulateSlowRecoveryCheck() {
        return config != null && config.isSimulateSlowRecoveryCheck();
    }
}
