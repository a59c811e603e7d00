package db;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Responses of the session's requests kept by request key, so a repeated request can be answered at once;
 * cleared when the user logs out (Client.onLoggedOut).
 */
public final class RequestCache {
    private static final ConcurrentHashMap<String, Object> RESPONSES = new ConcurrentHashMap<>();

    private RequestCache() {
    }

    public static void put(String key, Object response) {
        if (key != null && response != null) {
            RESPONSES.put(key, response);
        }
    }

    public static Object get(String key) {
        return key == null ? null : RESPONSES.get(key);
    }

    public static void clear() {
        RESPONSES.clear();
    }
}
