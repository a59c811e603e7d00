package app.fyi;

/**
 * Routes the FYI library's log lines to a sink of the app (FYIManager installs one that writes to
 * its logger, with debug lines only under extended logging).
 */
public class LogBridge {

    /** Where the library's log lines go. */
    public interface Sink {
        void onException(Exception e);

        void debug(String message);

        void err(String message);

        void log(String message);

        void warning(String message);
    }

    private static volatile LogBridge installed;

    private final Sink sink;

    public LogBridge(Sink sink) {
        this.sink = sink;
    }

    public static void install(LogBridge bridge) {
        installed = bridge;
    }

    /** The installed bridge, or null before FYIManager is loaded. */
    public static LogBridge get() {
        return installed;
    }

    public void onException(Exception e) {
        sink.onException(e);
    }

    public void debug(String message) {
        sink.debug(message);
    }

    public void err(String message) {
        sink.err(message);
    }

    public void log(String message) {
        sink.log(message);
    }

    public void warning(String message) {
        sink.warning(message);
    }
}
