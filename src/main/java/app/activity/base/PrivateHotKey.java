/*
 * Binds a key string to a DebugMenu action, with an enabled flag and an optional description.
 * Callers run the action through invoke, which logs each call and contains any exception thrown by
 * the action. toString returns the key, so lists of hot keys display by key.
 */
package app.activity.base;

import android.app.Activity;

import utils.MessageUtils;

public class PrivateHotKey {

    public final String key;
    public final DebugMenu.ActionHandler action;
    /**
     * Fixed at construction; the constructors without an enabled argument set it to false.
     */
    public final boolean enabled;
    /**
     * Not final, unlike the other fields, so the description can be replaced after construction;
     * null when none was given.
     */
    public String description;

    public PrivateHotKey(String key, DebugMenu.ActionHandler action) {
        // Chains to the description overload with null, which in turn gives enabled false.
        this(key, action, null);
    }

    public PrivateHotKey(String key, DebugMenu.ActionHandler action, String description) {
        this(key, false, action, description);
    }

    public PrivateHotKey(String key, boolean enabled, DebugMenu.ActionHandler action) {
        this(key, enabled, action, null);
    }

    public PrivateHotKey(String key, boolean enabled, DebugMenu.ActionHandler action, String description) {
        this.key = key;
        this.action = action;
        this.enabled = enabled;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    /**
     * Logs the invocation before running the action, so a call is recorded even if the action
     * fails.
     */
    public void invoke(Activity activity) {
        MessageUtils.logWithFlag("Private key:" + key + " is invoked", true);
        try {
            action.perform(activity);
        } catch (Exception ex) {
            // Any Exception from the action is logged with its cause and not rethrown, so one
            // failing hot key does not crash the calling screen.
            MessageUtils.logErrorWithCause("Error executing private hotkey '" + key + "': " + ex, ex);
        }
    }

    @Override
    public String toString() {
        // Showing the key lets a plain list of hot keys present each one by its key.
        return getKey();
    }
}
