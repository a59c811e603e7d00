package lifecycle;

/**
 * What the app gives the lifecycle service when it starts it (TwsPlatform.platformPostInit).
 */
public interface AppLifecycleConfig {

    boolean isDebugEnabled();

    /** Whether connections check the server certificates against the pinned ones. */
    boolean isPinningEnabled();

    /** Runs the service's work on the app's platform thread. */
    void post(Runnable runnable);
}
