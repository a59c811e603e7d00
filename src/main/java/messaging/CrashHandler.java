package messaging;

/**
 * The default uncaught-exception handler of the app: a registered listener hears of the crash
 * first (shared.app.CrashReportHandler offers the crash report), then the handler that was
 * installed before runs as it would have.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** Told when an uncaught exception reaches the handler. */
    public interface Listener {
        void onCrash();
    }

    private static volatile Listener listener;

    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /** Sets the listener and installs the handler once, chained to the one installed before. */
    public static synchronized void install(Listener crashListener) {
        listener = crashListener;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    public static Listener getListener() {
        return listener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Listener current = listener;
        if (current != null) {
            try {
                current.onCrash();
            } catch (RuntimeException e) {
                // The crash in progress is the one to report; a failing listener must not hide it.
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
