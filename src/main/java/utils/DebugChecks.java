package utils;

/**
 * Whether the debug checks run (the debug settings' master switch).
 */
public final class DebugChecks {

    private DebugChecks() {
    }

    public static boolean isEnabled() {
        return DebugSettings.getInstance().isEnabled();
    }
}
