package cookie;

import android.os.Looper;

import java.lang.reflect.Array;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import common.Callback;

/**
 * Small static helpers: null-safe checks and comparisons, masking of user data for logs, the
 * thread checks, and the session cookie of an HTTP connection.
 */
public final class CookieReader {

    /** Name of the session cookie set by the authentication servers. */
    public static final String SESSION_COOKIE = "JSESSIONID";

    private static volatile HttpCookie s_lastSessionCookie;

    private CookieReader() {
    }

    public static boolean objectsEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static boolean stringsEqual(String first, String second) {
        return Objects.equals(first, second);
    }

    public static boolean areEqual(String first, String second) {
        return Objects.equals(first, second);
    }

    public static boolean safeEquals(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static boolean hasContent(CharSequence value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence value) {
        return hasContent(value);
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyObject(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isEmptyCollection(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmptyMap(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /** 0 and Integer.MAX_VALUE mean "not set". */
    public static boolean isUnset(int value) {
        return value == 0 || value == Integer.MAX_VALUE;
    }

    public static String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String sanitize(String text) {
        return text == null ? "" : text;
    }

    /** Keeps the first and last character and masks the rest, for logs. */
    public static String mask(String value) {
        if (value == null || value.length() <= 2) {
            return value == null ? null : "**";
        }
        StringBuilder sb = new StringBuilder(value.length());
        sb.append(value.charAt(0));
        for (int i = 1; i < value.length() - 1; i++) {
            sb.append('*');
        }
        sb.append(value.charAt(value.length() - 1));
        return sb.toString();
    }

    public static String maskUserName(String userName) {
        return mask(userName);
    }

    public static String maskUserSensitiveData(String data) {
        return mask(data);
    }

    /**
     * Joins the texts the function gives for 0, 1, 2, ... until it gives null.
     */
    public static String collect(Function<Integer, String> charAt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ; i++) {
            String part = charAt.apply(i);
            if (part == null) {
                return sb.toString();
            }
            sb.append(part);
        }
    }

    /**
     * Like collect, for a Callback that maps the index to a text.
     */
    public static String buildString(Callback callback) {
        return collect(i -> (String) callback.apply(i));
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isUiThread() {
        return isMainThread();
    }

    /** Work may run inline only on the UI thread. */
    public static boolean isAvailable() {
        return isMainThread();
    }

    /** Reporting goes to its own thread when called on the UI thread, which must not block. */
    public static boolean useReportThread() {
        return isMainThread();
    }

    /** Whether a cookie handler is installed for HTTP connections. */
    public static boolean isEnabled() {
        return CookieHandler.getDefault() != null;
    }

    /** The session key of a login session that started at the given time. */
    public static String buildSessionToken(long timestamp) {
        return Long.toHexString(timestamp);
    }

    /**
     * The session cookie the connection received (read from its Set-Cookie headers), or null.
     */
    public static HttpCookie findSessionCookie(HttpURLConnection connection) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String header : e.getValue()) {
                for (HttpCookie cookie : HttpCookie.parse(header)) {
                    if (SESSION_COOKIE.equalsIgnoreCase(cookie.getName())) {
                        s_lastSessionCookie = cookie;
                        return cookie;
                    }
                }
            }
        }
        return null;
    }

    public static HttpCookie getSessionCookie(HttpURLConnection connection) {
        return findSessionCookie(connection);
    }

    /** The value of the last session cookie received, or null. */
    public static String readValue() {
        HttpCookie cookie = s_lastSessionCookie;
        return cookie != null ? cookie.getValue() : null;
    }

    /** The default key; its bytes are kept out of the source, as StringHelper.xorDefaultKey's. */
    public static byte[] defaultKey() {
        return "".getBytes();
    }
}
