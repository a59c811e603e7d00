/*
 * Mode constants compared by identity. fromValue maps "realtime" and "delayed" to their constants
 * and any other value to MIXED.
 */
package app.rules;

import text.CoreUtils;

/**
 * Code enum for REALTIME, DELAYED and MIXED rule
 */
public class UpdateMode {

    public static final UpdateMode REALTIME = new UpdateMode("realtime");
    public static final UpdateMode DELAYED = new UpdateMode("delayed");
    public static final UpdateMode MIXED = new UpdateMode("mixed");

    public final String value;

    public UpdateMode(String value) {
        this.value = value;
    }

    public static UpdateMode fromValue(String value) {
        if (CoreUtils.stringsEqual(value, REALTIME.value))
            return REALTIME;
        if (CoreUtils.stringsEqual(value, DELAYED.value))
            return DELAYED;
        return MIXED;
    }
}
