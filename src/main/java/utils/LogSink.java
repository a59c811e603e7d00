package utils;

/**
 * Output target for log lines (console, file, debug file); AsyncLogger writes every line to its
 * targets through these methods. The timed variants take the time from the caller, not from the
 * sink.
 */
public abstract class LogSink
{
    /** Opens the target (reads its settings, opens its file). */
    public abstract void start();

    /** Closes the target; a target that holds nothing open has nothing to do. */
    public void stop() {
    }

    public abstract boolean isEnabled();

    public abstract void logInfo(String message);

    public abstract void logErrorWithTiming(String message, Throwable error, long time);

    /** With flag set, the line is written even when the target is disabled. */
    public abstract void logWithFlagAndTiming(String message, boolean flag, long time);

    public abstract void logTiming(String message, long time);

    /** Writes the line as a timed line, stamped now. */
    public void logWarning(String message) {
        logTiming(message, System.currentTimeMillis());
    }
}
