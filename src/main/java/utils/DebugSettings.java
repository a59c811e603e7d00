package utils;

import text.CoreUtils;

public abstract class DebugSettings {
    public static String formatMacStringDigits(long macLong) {
        // Folds the upper bits into the lower 48 bits, then keeps only those 48 as a six-byte
        // address.
        long folded = (macLong & 0xffffffffffffL ^ (macLong >> 16));
        int[] mac = new int[6];
        long localBit = 0x02;//The second lowest-order bit of the first byte has to be 1 to define reserve bit
        // Clears the lowest bit and sets the 0x02 bit in the low byte, giving a locally
        // administered unicast address.
        long macAddress = folded & 0xfffffffffffeL;
        long reservedMacAddress = (macAddress | localBit);

        // mac[0] holds the lowest byte; formatMacBytes inserts each byte at the front, so the
        // lowest byte prints last.
        for (int i = 0; i < mac.length; i++) {
            mac[i] = (int) (0xffL & (reservedMacAddress >> (8 * i)));
        }

        return formatMacBytes(mac);
    }

    public static String toPaddedHex(long v) {
        // Folds the 64 bits to 32 by XOR of the high and low halves, then pads to 8 hex digits.
        // For example, 0x1_00000002 gives "00000003".
        return padLeftZeros(Integer.toHexString((int) v ^ (int) (v >> 32)));
    }

    /**
     * Left-pads with zeros to at least 8 characters; longer input is returned unchanged.
     */
    public static String padLeftZeros(String inputString) {
        int zeroLength = 8;
        if (inputString.length() < zeroLength) {
            int fillSize = zeroLength - inputString.length();
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < fillSize; i++) {
                buffer.append("0");
            }

            inputString = buffer.append(inputString).toString();

        }
        return inputString;
    }

    public static DebugSettings instance;

    /**
     * The app's settings; the Android one is made on first use when none was set.
     */
    public static DebugSettings getInstance() {
        if (instance == null) {
            synchronized (DebugSettings.class) {
                if (instance == null) {
                    instance = new AppDebugSettings();
                }
            }
        }
        return instance;
    }

    public static DebugSettings instance() {
        return getInstance();
    }

    // --- debug switches, kept by the concrete class; all off unless set, and all but isEnabled()
    // need the master switch isEnabled() on.

    /** The stored value of one switch. */
    public abstract boolean getFlag(String name);

    /** The stored value of one text setting, or null. */
    public abstract String getSetting(String name);

    /** Reads the stored switches and settings again. */
    public abstract void reload();

    private boolean debugFlag(String name) {
        return isEnabled() && getFlag(name);
    }

    public boolean isEnabled() { return getFlag("enabled"); }
    public boolean isActive() { return isEnabled(); }
    public boolean isDebug() { return debugFlag("debug"); }
    public boolean isDebugMode() { return debugFlag("debug_mode"); }
    public boolean isDebugEnabled() { return debugFlag("debug_enabled"); }
    public boolean isDebugLogEnabled() { return debugFlag("debug_log"); }
    public boolean isLoggingEnabled() { return debugFlag("logging"); }
    public boolean isSimulationEnabled() { return debugFlag("simulation"); }
    public boolean isOverrideEnabled() { return debugFlag("override"); }
    public boolean isDebugOverrideEnabled() { return debugFlag("debug_override"); }
    public boolean isDevMode() { return debugFlag("dev_mode"); }
    public boolean useDevBranch() { return debugFlag("dev_branch"); }
    public boolean isDailyOrDevBuild() { return debugFlag("daily_or_dev_build"); }
    public boolean isSslDisabled() { return debugFlag("ssl_disabled"); }
    public boolean isShakeOffMode() { return debugFlag("shake_off"); }
    public boolean isResourceCheckEnabled() { return debugFlag("resource_check"); }
    public boolean isReconnectEnabled() { return debugFlag("reconnect"); }
    public boolean isPlatformDebugEnabled() { return debugFlag("platform_debug"); }
    public boolean isPipByTitleClickEnabled() { return debugFlag("pip_by_title_click"); }
    public boolean isNightlyHostsEnabled() { return debugFlag("nightly_hosts"); }
    public boolean isDailyPnlDebugEnabled() { return debugFlag("daily_pnl_debug"); }
    public boolean isAdminMode() { return debugFlag("admin_mode"); }

    /** The debug host that replaces the configured one, or null. */
    public String getHost() { return isEnabled() ? getSetting("host") : null; }

    /** The user name a log upload is filed under. */
    public String getUserName() { return getSetting("user_name"); }

    // --- versions and device, from the abstract getters

    public String getVersion() { return getAppVersion(); }
    public String getVersionName() { return getAppVersion(); }
    public String getBuildVersion() { return getAppVersion(); }
    public String appVersion() { return getAppVersion(); }
    public String buildIdForExtSrv() { return getBuildId(); }
    public String getDeviceModel() { return getModel(); }
    public String platform() { return "Android"; }
    public String clientAppName() { return "Android"; }
    public String getAppVariant() { return isDailyOrDevBuild() ? "DEV" : "PROD"; }
    public String defaultOsApiVersion() { return getOsVersion(); }

    /** Manufacturer, model and OS version, e.g. "Acme Phone 5;14". */
    public String getHardwareInfo() {
        return getManufacturer() + " " + getModel() + ";" + getOsVersion();
    }

    /** The hardware info encrypted with the device key. */
    public String getEncryptedHardwareInfo() {
        return DeviceCrypto.encryptWithDeviceKey(getHardwareInfo());
    }

    /** Whether the device has a network connection. */
    public abstract boolean hasCoverage();

    private volatile int signal;

    /** The last signal level reported for the telemetry. */
    public int getSignal() { return signal; }

    /** Same as getSignal(). */
    public int signal() { return getSignal(); }

    /**
     * The settings emulate the connection (coverage on or off, see hasCoverage()), so the
     * connection code asks them.
     */
    public static DebugSettings getConnectionEmulator() { return getInstance(); }

    public void updateSignal(int level) { signal = level; }

    public static void setInstance(DebugSettings newInstance) {
        instance = newInstance;
    }

    public abstract void reset();

    public abstract String getAndroidId();

    public abstract String getHardwareSerial();

    public abstract RootDetector getRootDetector();

    public String getKey() {
        String id = getAndroidId();
        String serial = getHardwareSerial();
        // Null unless both the Android id and the hardware serial are non-empty; the joined form
        // is "id|serial".
        return (CoreUtils.isNotEmpty(id) && CoreUtils.isNotEmpty(serial)) ? String.format("%s|%s", id, serial) : null;
    }

    public abstract boolean isEmulator();

    public abstract String getUserAgent();

    public abstract String getAppVersion();

    public abstract String getOsVersion();

    public abstract String getHardwareName();

    public abstract String getLocale();

    public abstract String getTimezone();

    public abstract boolean isDebuggable();

    public abstract boolean isTablet();

    public abstract boolean hasPermission(String permission);

    public abstract boolean isPackageInstalled(String packageName);

    public abstract String getModel();

    public abstract String getManufacturer();

    public abstract String getSerial();

    public abstract String getBrand();

    public abstract String getProduct();

    public abstract String getDeviceName();

    public abstract String getBuildId();

    /**
     * Expects at least six entries, each in 0..255; each byte is written as two hex digits.
     */
    public static String formatMacBytes(int[] mac) {
        StringBuffer macStrBuff = new StringBuffer();
        String byteString;

        for (int i = 0; i < 6; i++) {
            byteString = Integer.toHexString(mac[i]);

            if (byteString.length() == 1) {
                byteString = "0".concat(byteString);
            } else if (byteString.length() == 0) {
                byteString = "00";
            }

            macStrBuff.insert(0, byteString);
            if (i < 5) {
                macStrBuff.insert(0, ":");
            }
        }

        return macStrBuff.toString();
    }

    /**
     * Ids that are empty or shorter than 8 characters are replaced by the 8-digit hex of time.
     */
    public static String getIdOrFallback(String id, long time) {
        if (CoreUtils.isEmpty(id)) {
            return toPaddedHex(time);
        }
        return id.length() < 8 ? toPaddedHex(time) : id;
    }
}
