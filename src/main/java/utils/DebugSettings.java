package utils;

import text.CoreUtils;

public abstract class DebugSettings {
    public static String formatMacStringDigits(long macLong) {
        // Folds the upper bits into the lower 48 bits, then keeps only those 48 as a six-byte
        // address.
        long l = (macLong & 0xffffffffffffL ^ (macLong >> 16));
        int[] mac = new int[6];
        long localBit = 0x02;//The second lowest-order bit of the first byte has to be 1 to define reserve bit
        // Clears the lowest bit and sets the 0x02 bit in the low byte, giving a locally
        // administered unicast address.
        long macAddress = l & 0xfffffffffffeL;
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

    public static DebugSettings getInstance() {
        return instance;
    }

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

    public abstract boolean hasPermission(String str);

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
