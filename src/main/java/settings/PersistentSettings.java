package settings;

import app.shared.persistent.PreferencesWrapper;
import app.shared.persistent.UserPersistentStorage;

/**
 * Plain values kept per user under a key, in the user's persistent storage. Without a logged-in
 * user's storage the getters return null and the setters store nothing.
 */
public final class PersistentSettings {

    private PersistentSettings() {
    }

    private static PreferencesWrapper prefs() {
        UserPersistentStorage storage = UserPersistentStorage.instance;
        return storage != null ? storage.prefs : null;
    }

    /** The stored text, or null when none is stored. */
    public static String getString(String key) {
        PreferencesWrapper prefs = prefs();
        return prefs != null && prefs.hasKey(key) ? prefs.getString(key) : null;
    }

    public static void putString(String key, String value) {
        PreferencesWrapper prefs = prefs();
        if (prefs != null) {
            prefs.putString(key, value);
        }
    }

    /** The stored number, or null when none is stored. */
    public static Integer getInt(String key) {
        PreferencesWrapper prefs = prefs();
        return prefs != null && prefs.hasKey(key) ? prefs.getInt(key) : null;
    }

    public static void putInt(String key, int value) {
        PreferencesWrapper prefs = prefs();
        if (prefs != null) {
            prefs.putInt(key, value);
        }
    }
}
