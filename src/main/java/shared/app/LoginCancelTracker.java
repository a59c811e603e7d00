package shared.app;

/**
 * Remembers that the user cancelled the login in progress, until the next login starts.
 */
public final class LoginCancelTracker {

    private static volatile boolean s_cancelled;

    private LoginCancelTracker() {
    }

    public static void setCancelled(boolean cancelled) {
        s_cancelled = cancelled;
    }

    public static boolean isCancelled() {
        return s_cancelled;
    }
}
