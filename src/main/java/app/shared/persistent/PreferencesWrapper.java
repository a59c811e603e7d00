/*
 * Wraps one SharedPreferences file and tells registered EventSink listeners about writes and
 * removals. Each put commits synchronously and then fires a change event, while remove fires its
 * removal event before committing. Listeners that report isReady get the event through
 * AppContextFacade.postTask; the rest are called at once on the writing thread. copyFrom copies
 * typed entries from another wrapper, optionally limited to a whitelist.
 */
package app.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import control.EventSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import text.CoreUtils;
import utils.AppContextFacade;
import utils.MessageUtils;

public class PreferencesWrapper {
    /**
     * Copy-on-write list, so firing iterates a snapshot and listeners added or removed during a
     * fire don't affect that loop.
     */
    public final List listeners = new CopyOnWriteArrayList();
    public final Context context;
    public final SharedPreferences preferences;

    public PreferencesWrapper(Context context) {
        this(null, context);
    }

    public PreferencesWrapper(String name, Context context) {
        this.context = context;
        // A null name selects the app's default preferences file; any other name opens that named
        // file.
        preferences = name == null
            ? PreferenceManager.getDefaultSharedPreferences(context)
            : context.getSharedPreferences(name, Context.MODE_APPEND);
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }

    public boolean isEmpty() {
        return preferences.getAll().isEmpty();
    }

    public final void fireRemoved(final String key) {
        for (final EventSink listener : (List<EventSink>) listeners) {
            // Ready listeners are notified later through a posted task. The others are notified
            // synchronously, before this method returns.
            if (listener.isReady()) {
                AppContextFacade.postTask(new Runnable() {
                    @Override
                    public void run() {
                        notifyRemoved(listener, key);
                    }
                });
            } else {
                listener.onNotify(key);
            }
        }
    }

    public final void fireChanged(final String key, final Object value) {
        for (final EventSink listener : (List<EventSink>) listeners) {
            if (listener.isReady()) {
                AppContextFacade.postTask(new Runnable() {
                    @Override
                    public void run() {
                        notifyChanged(listener, key, value);
                    }
                });
            } else {
                listener.onEvent(key, value);
            }
        }
    }

    public void putFloat(String key, float value) {
        final SharedPreferences.Editor editor = edit();
        editor.putFloat(key, value);
        // commit blocks until the value is written, so listeners fired next already see it through
        // the getters.
        editor.commit();
        fireChanged(key, value);
    }

    public void putInt(String key, int value) {
        final SharedPreferences.Editor editor = edit();
        editor.putInt(key, value);
        editor.commit();
        fireChanged(key, value);
    }

    public void putString(String key, String value) {
        final SharedPreferences.Editor editor = edit();
        editor.putString(key, value);
        editor.commit();
        fireChanged(key, value);
    }

    public void putLong(String key, long value) {
        final SharedPreferences.Editor editor = edit();
        editor.putLong(key, value);
        editor.commit();
        fireChanged(key, value);
    }

    public void putBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = edit();
        editor.putBoolean(key, value);
        editor.commit();
        fireChanged(key, value);
    }

    public void remove(String key) {
        // The event goes out before the key is deleted, so a listener called synchronously can
        // still read the old value.
        fireRemoved(key);
        final SharedPreferences.Editor editor = edit();
        editor.remove(key);
        editor.commit();
    }

    public void removeListener(final EventSink listener) {
        listeners.remove(listener);
    }

    public void addListener(final EventSink listener) {
        // Duplicate registrations are ignored, so one listener isn't notified twice for the same
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<String> getKeys() {
        // Returns a fresh list, which is empty when the file has no entries.
        return !CoreUtils.isEmptyMap(preferences.getAll())
            ? new ArrayList<>(preferences.getAll().keySet())
            : new ArrayList<>();
    }

    public Map getAll() {
        // When there are entries, this returns the map from SharedPreferences itself, which
        // callers must not modify. When there are none, it returns a new HashMap.
        return !CoreUtils.isEmptyMap(preferences.getAll()) ? preferences.getAll() : new HashMap();
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public void copyFrom(final PreferencesWrapper other, final Set whitelist) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null whitelist copies every key.
        for (Map.Entry<String, ?> e : other.preferences.getAll().entrySet()) {
            String key = e.getKey();
            if (whitelist != null && !whitelist.contains(key)) { // ignore keys that are not specified in the whitelist
                continue;
            }

            Object v = e.getValue();

            if (v instanceof Boolean) {
                editor.putBoolean(key, ((Boolean) v).booleanValue());
            } else if (v instanceof Float) {
                editor.putFloat(key, ((Float) v).floatValue());
            } else if (v instanceof Integer) {
                editor.putInt(key, ((Integer) v).intValue());
            } else if (v instanceof Long) {
                editor.putLong(key, ((Long) v).longValue());
            } else if (v instanceof String) {
                editor.putString(key, ((String) v));
            } else {
                MessageUtils.logError(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, v));
            }
            // Each entry commits separately, so an exception midway leaves the earlier keys
            // already copied.
            editor.commit();
        }
    }

    public static void notifyRemoved(final EventSink listener, final String key) {
        listener.onNotify(key);
    }

    public static void notifyChanged(EventSink listener, String key, Object value) {
        listener.onEvent(key, value);
    }

    /**
     * An absent key reads as false.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Each call returns a new editor. Changes made on it apply only after its commit or apply, and
     * they don't fire listeners.
     */
    public final SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Returns null when the key is absent. A value stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
