package prefs;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the logged-in session only (not persisted); LoginSubscription.finishLogin clears them.
 */
public final class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    private SessionStore() {
    }

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }
}
