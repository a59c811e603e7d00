package utils;

/**
 * URL scheme checks.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** "http" or "https", in any case. */
    public static boolean isWebScheme(String scheme) {
        return PhoneUtil.isHttp(scheme) || PhoneUtil.isHttps(scheme);
    }
}
