package utils;

/**
 * Output target for log lines; subclasses define open and close handling and the timed and flagged
 * variants.
 */
public abstract class LogSink
{
    public abstract void open();

    public abstract void close();

    public abstract void write(String message);

    /**
     * The time argument is supplied by the caller, not read inside the sink.
     */
    public abstract void writeError(String message, Throwable error, long time);

    public abstract boolean isOpen();

    public abstract void writeFlagged(String message, boolean flag, long time);

    public abstract void writeLine(String message);

    public abstract void writeTimed(String message, long time);
}
