package netutil;

import java.util.regex.Pattern;

/**
 * Host name checks of the TLS host verification.
 */
public final class HostUtils {
    /** IPv4 dotted quads and IPv6 literals (hex groups with colons, optionally in brackets). */
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private HostUtils() {
    }

    /** True when the host is an IP address literal rather than a DNS name. */
    public static boolean isIpAddress(String host) {
        String h = host;
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        return IP_ADDRESS.matcher(h).matches();
    }
}
