package utils;

/**
 * The identity of this device that the local encryption keys are derived from (see
 * DebugSettings for the device facts).
 */
public class BaseDeviceInfo {

    private static BaseDeviceInfo s_current;

    private final DebugSettings settings;

    public BaseDeviceInfo(DebugSettings settings) {
        this.settings = settings;
    }

    /** The info of this device; null while the device settings are not available. */
    public static synchronized BaseDeviceInfo getCurrent() {
        if (s_current == null) {
            DebugSettings settings = DebugSettings.getInstance();
            if (settings != null) {
                s_current = new BaseDeviceInfo(settings);
            }
        }
        return s_current;
    }

    /** The Android id of the device. */
    public String getDeviceId() {
        return settings.getAndroidId();
    }

    /** The seed of the HMAC key: the device key ("id|serial"), or the device id when it has no serial. */
    public String getHmacSeed() {
        String key = settings.getKey();
        return key != null ? key : getDeviceId();
    }
}
